#!/usr/bin/env python3
"""Writes BRBO's data into src/main/resources/BRBO/ (run from the project root):
the text pack 35 (English) and the tips pack 40 (short count, then each string as a
Java writeUTF), the title image 11 (a plain PNG), the sprites (Sprite layout: byte font
size, byte palette count + RGB ints, byte frame count + per frame short w, h, anchor x, anchor y,
byte animation count + per animation byte length + frame indexes; blank boxes), the sounds (one
note MIDI files) and the new save 'save' (488 bytes, as the first-run screens expect)."""
import os, struct, zlib

OUT = 'src/main/resources/BRBO'

CATS = ['Memory', 'Logic', 'Numbers', 'Speed']
TEXTS = {
    12: 'Test', 13: 'Training', 14: 'History', 15: 'Options', 16: 'About', 17: 'Continue',
    18: 'Main menu', 19: 'Restart', 20: 'Help', 21: 'Records', 22: 'Total', 23: 'Result',
    24: 'Result info', 25: 'Vibration', 26: 'Sound', 27: ' on', 28: ' off', 29: 'Tips',
    30: 'Profile', 31: 'Profile', 39: 'Reset data', 40: 'Vibrate on events',
    41: 'Show tips at start', 42: 'Your name, sex and birth date', 44: 'Clear all results',
    50: 'MEM', 51: 'LOG', 52: 'NUM', 53: 'SPD', 54: 'Game:', 55: 'Category:',
    56: 'Pick a game', 57: 'Pick a category', 58: 'Random', 59: 'Easy', 60: 'Normal', 61: 'Hard',
    63: 'Right', 64: 'Wrong', 65: 'Percent', 66: 'Best score', 68: 'Test results', 69: 'Average',
    70: 'Much better than last time!', 71: 'Better than last time.', 72: 'Same as last time.',
    73: 'A little worse than last time.', 74: 'Worse than last time.', 75: 'Game over',
    139: 'Left/right: change view', 140: 'Some games are locked',
    143: 'Brain training|demo', 144: 'Brain training demo|Version x.x.x|Placeholder data||' + '|'.join('Credits line %d' % i for i in range(1, 21)),
    145: 'Choose a setting', 146: 'No', 147: 'Yes', 148: 'Delete', 149: 'Back', 150: 'OK',
    151: 'Pause', 152: 'Press a key', 153: 'Loading', 154: 'Press', 155: 'Right', 156: 'Wrong',
    157: 'Time', 174: 'Exit', 175: 'Are you sure?', 199: 'Progress', 200: 'Locked',
    201: 'Enter your name', 202: 'Pick letters, then OK', 203: 'OK', 206: 'Male', 207: 'Female',
    208: 'Name', 209: 'Birth date', 210: 'Done', 211: 'Choose one', 213: 'Sex', 214: 'Birth date',
    233: 'Average', 234: 'All', 281: 'Locked in demo',
}
HOWTO = ('|A digit is shown|on the screen.|Press that number key|as fast as you can.||Right key: one right.|'
         'Wrong key: one wrong.||Time: 60 seconds.|The game ends|when the time is up.||Score: the right keys|'
         'as a percent,|shown from 1 to 100.||Keys:|0-9: answer|Right soft key: pause||In pause: help,|'
         'sound, main menu, exit.||End of help.')
for c in range(4):
    TEXTS[0x2e + c] = CATS[c]
    for g in range(3):
        TEXTS[c * 3 + g] = '%s %d' % (CATS[c], g + 1)
        TEXTS[0x7f + c * 3 + g] = '%s %d: how to play|' % (CATS[c], g + 1) + HOWTO
TIPS = ['Tip: take one test a day.', 'Tip: see your progress|in the history.', 'Tip: sound can be|turned off in Options.']

BOX = [0x8899AA, 0xE07050, 0x50A0E0, 0x60C060, 0xE0C040, 0xA070D0, 0x909090, 0x406080]
INK = [0xFFFFFF, 0x000000, 0x990000, 0x000066, 0x555555, 0x006600, 0x000000, 0x000000]
SMALL, MEDIUM, LARGE = 8, 0, 16

def c(w, h):  # a box centred on its point
    return (w, h, w // 2, h // 2)

def tc(w, h):  # a box hanging from its point (top centre)
    return (w, h, w // 2, 0)

DOT = [c(8, 8)]
SPRITES = {
    0: (SMALL, BOX, [c(120, 60)], []),
    1: (SMALL, BOX, [c(60, 60), c(1, 1), c(1, 1)] + [c(6 + 5 * k, 6 + 5 * k) for k in range(10)], []),
    2: (SMALL, INK, DOT, []), 3: (LARGE, INK, DOT, []), 4: (MEDIUM, INK, DOT, []),
    5: (SMALL, BOX, DOT, []), 9: (SMALL, BOX, DOT, []), 12: (SMALL, BOX, DOT, []),
    6: (SMALL, INK[1:] + [0], [(9, 5, 4, 5), (9, 5, 4, 0), (5, 9, 0, 4), (5, 9, 5, 4)], []),
    10: (SMALL, INK[1:] + [0], [c(1, 1), c(1, 1), (9, 9, 0, 0), c(1, 1), (7, 4, 3, 0), (7, 4, 3, 4)], []),
    7: (SMALL, BOX, [c(3, 3)] * 5, [[k] for k in range(5)]),
    8: (SMALL, INK, DOT, []),
    13: (SMALL, BOX, [c(240, 320)], []), 14: (SMALL, BOX, [tc(240, 12)], []),
    15: (SMALL, BOX, [c(224, 250)], []),
    16: (SMALL, BOX, [(240, 320, 0, 0)] + [c(20, 20)] * 3 + [c(30, 30)] + [c(20, 20)] * 5, []),
    17: (SMALL, BOX, [tc(216, 40), tc(108, 20), tc(72, 40), tc(38, 40)], []),
    36: (SMALL, BOX, [c(240, 320)], []),
    37: (SMALL, BOX, [c(40, 40)] * 5, []), 38: (SMALL, BOX, [c(48, 48)] * 2, []),
}
for i in range(23, 35):
    SPRITES[i] = (SMALL, BOX, [c(40, 40)], [])
SOUNDS = [19, 20, 21, 22] + list(range(41, 65))

def pack(strings):
    b = struct.pack('>H', len(strings))
    for s in strings:
        e = s.encode('ascii')
        b += struct.pack('>H', len(e)) + e
    return b

def sprite(font, colors, frames, anims):
    b = struct.pack('>bb', font, len(colors)) + b''.join(struct.pack('>i', x) for x in colors)
    b += struct.pack('>b', len(frames)) + b''.join(struct.pack('>hhhh', *f) for f in frames)
    b += struct.pack('>b', len(anims)) + b''.join(struct.pack('>b', len(a)) + bytes(a) for a in anims)
    return b

def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def midi(note):
    ev = bytes([0, 0x90, note, 100, 96, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def save():
    d = bytearray(488)
    d[13] = 2
    d[14:16] = struct.pack('>H', 1900)
    d[16] = d[17] = 1
    d[441:443] = struct.pack('>H', 0b001001001001)
    return bytes(d)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
write('35', pack([TEXTS.get(i, 'Unused %d' % i) for i in range(282)]))
write('40', pack(TIPS))
write('11', png(80, 12, (40, 60, 120)))
for i, s in SPRITES.items():
    write(str(i), sprite(*s))
for i in SOUNDS:
    write(str(i), midi(40 + i))
write('save', save())
