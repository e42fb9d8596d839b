/*
 * Loads and saves the game's level, map and unit state, all held in static fields shared by every
 * method here. loadLevel walks the variable-length records of stream 66 to reach one level and
 * applies it. startStage uses a map type's row in handValues to load the map sprite and up to two
 * tile layers with their markers, and loadSpriteSet builds per-unit sprites, loading each chunk
 * block before reading it and unloading it afterwards. releaseLevelData drops these references
 * between levels. Stats go to record store "0" as 57 big-endian ints, and the full board state
 * goes to store "1" in one fixed field order.
 */
package NBCO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends Canvas implements Runnable
{	static char[] charsA, charsB, charsC;
	static char[] textBufferG, textBufferH;
	public static byte[][][] mapData;
	public static byte[] saveBuffer;
	public static int eventCounter, keysReleased;
	public static int[] statValues=null;
	public static int animFrame5, selectedIndex2;
	public static boolean forceReload;
	public static int flags;
	public static short mapWidth, lastAction2, bottomTextId;
	public static int difficulty;
	public static int cellX, playerIndex, attackerSide, playerSide, altIndex, activePlayer, awayColor, dirE, countL, activeSide;
	public static byte[][] tileRows;
	public static byte[] unitCountPerSide;
	public static int[] actionCounts;
	public static short[] unitTable;
	public static int[] handValues;
	public static short[][] animFrames;
	/**
	 * Indexed as [altIndex][level], so levels 0 to 26 each have a value per alt row; loadLevel
	 * reads them into animFrame5 and selectedIndex2.
	 */
	public static final int[][] cellState= new int[2][27];
	public static final int[][] gridB= new int[2][27];
	public static Sprite currentMap;
	public static byte[][][] mapTiles;
	public static int[] mapWidths, mapHeights;
	public static int mapPixelHeight, mapHeight;
	public static int[] isoOffsets;
	public static Sprite[][] tileSprites;
	public static Sprite activeSprite;
	public static int frameTimer, spriteBase, animFrame3;
	public static Sprite[] bulletSprites, unitList;
	public static Sprite bossSprite, modeSprite, enemySprite;
	public static Sprite[] attackIcons, explosionSprites, barSprites;

	public static byte[][] cellStates2;
	public static int mapWidth2, mapHeight2, gridColor;
	public static int[] cardTotals= new int[2];
	public static byte[][] actionLog;
	public static int[] cardLengths, bestScores;

	public static int[] counterB;
	public static byte[] bufferK, cacheBuffer;
	public static byte[][][] entityTiles, entityValues, cellFlags;
	public static int currentSide2, selectedSide, nextSide, coinCount, commanderLevel, availableMoves;
	public static byte[] cardOffsets;
	public static int actionType;
	public static int[] hpValues, activeValues;

	public static Sprite[] effectSprites;
	/**
	 * Each actor row holds start x and y in [0] and [1], copies of them in [2] and [3],
	 * actorCount%4 in [4], the marker kind in [5] and the effect sprite slot in [6].
	 */
	public static int[][] actors;
	public static int actorCount;
	public static Sprite hudSprite;
	public static int bufferB;
	public static int[] offsetX, offsetY, codeTable;
	public static int bestTime;
	public static boolean cancelled;
	public static int candidateCount;
	public static boolean abortRequested;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufferWidth, bufferHeight;

	// Every value of a record is always read; a value of -1 leaves the current state unchanged.
	private static void loadStateRecord(DataInputStream in, boolean apply)
	{
		try
		{
			// A level byte other than -1 reloads that whole level through enterLevel before the
			// remaining fields of this record are applied, so the fields below override it.
			byte level= in.readByte();
			if(apply&&level!=-1)	enterLevel(level);
			int value= in.readInt();
			if(apply&&value!=-1) flags= value;
			short val= in.readShort();
			if(apply&&val!=-1) mapWidth= val;
			short action= in.readShort();
			if(apply&&action!=-1) lastAction2= action;
			short text= in.readShort();
			if(apply&&text!=-1) bottomTextId= text;
			byte side= in.readByte();
			if(apply&&side!=-1) activeSide= side;
			byte left= in.readByte();
			if(apply&&left!=-1) countL= left;
			byte w= in.readByte();
			if(apply&&w!=-1) mapWidth2= w;
			byte h= in.readByte();
			if(apply&&h!=-1) mapHeight2= h;
			byte x= in.readByte();
			if(apply&&x!=-1) cellX= x;
			byte idx= in.readByte();
			if(apply&&idx!=-1) playerIndex= idx;
			byte alt= in.readByte();
			if(apply&&alt!=-1)
			{
				altIndex= alt;
				awayColor= 1-altIndex;
			}
			// Player side and active player are kept as complements. When both this byte and the
			// next are set, the later active-player byte wins.
			byte player= in.readByte();
			if(apply&&player!=-1)
			{
				playerSide= player;
				activePlayer= 1-playerSide;
			}
			byte ap= in.readByte();
			if(apply&&ap!=-1)
			{
				activePlayer= ap;
				playerSide= 1-activePlayer;
			}
			// Read after the alt byte, so a value here replaces the awayColor of 1-altIndex set
			// above.
			byte away= in.readByte();
			if(apply&&away!=-1) awayColor= away;
			byte dir= in.readByte();
			if(apply&&dir!=-1) dirE= dir;
			byte sideSel= in.readByte();
			if(apply&&sideSel!=-1) currentSide2= sideSel;
			int i;
			// The two sides' unit lists are read in every record, applied or not, so a later
			// record always starts at the correct stream position.
			for(i=0; i<2; i++)
			{
				int count;
				// count is a byte length, not a unit count. A count of 0 keeps the side's existing
				// units, while any positive count rebuilds the list from zero.
				if((count=in.readInt())>0)
					unitCountPerSide[i]= 0;
				for(int j=0; j<count; j++)
				{
					byte t= in.readByte();
					tileRows[i][unitCountPerSide[i]++]= t;
					initEntity(i, unitCountPerSide[i]-1);
					byte state;
					// j must advance by every byte consumed. A unit with state -1 uses 2 bytes
					// (tile, state), and a unit with a state uses 4 (tile, state, s2, s3). So
					// count 6 could be one 4-byte unit followed by one 2-byte unit.
					if((state=in.readByte())!=-1)
					{
						byte s2=in.readByte();
						j++;
						byte s3=in.readByte();
						j++;
						byte[] data;
						(data= entityTiles[i][unitCountPerSide[i]-1])[2]= state;
						data[3]= s2;
						data[4]= s3;
						// Sets bit value 4 in byte 8 of the entity to mark that bytes 2 to 4 came
						// from the record.
						data[8]|= 4;
					}
					j++;
				}
			}
		}
		catch(Exception exception)
		{ ; }
	}

	private static void loadLevel(int index, boolean force)
	{
		// level 26 has no record; it only refreshes the grid values
		if(index==26)
		{
			// Index 26 only refreshes these two values from the current altIndex row and leaves
			// difficulty and forceReload as they were.
			animFrame5= cellState[altIndex][difficulty];
			selectedIndex2= gridB[altIndex][difficulty];
		}
		else
		{
			try
			{
				DataInputStream in= openDataStream(66);
				// The leading int is skipped. Records differ in length, so the loop must read and
				// discard each record before the wanted one to reach it.
				in.readInt();
				for(int i=0; i<index; i++)
					loadStateRecord(in, false);
				loadStateRecord(in, true);
				in.close();
				// Set after the record is applied, so a nested enterLevel triggered by the
				// record's level byte cannot leave its own index in difficulty or forceReload.
				difficulty= index;
				forceReload= force;
				animFrame5= cellState[altIndex][index];
				selectedIndex2= gridB[altIndex][index];
			}
			catch(Exception exception)
			{ ; }
		}
	}

	private static void enterLevel(int index)
	{ loadLevel(index, false); }


	private static void loadMapData(int index, DataInputStream in)
	{
		try
		{
			// Width and height are signed bytes, so a layer can be at most 127 cells on a side.
			byte width= in.readByte(),
			height = in.readByte();
			mapWidths[index]= width;
			mapHeights[index]= height;
			in.readInt();
			mapTiles[index]= new byte[height][width];
			for(int y = 0; y < height; y++)
			{
				byte[] row= mapTiles[index][y];
				for(int x = 0; x < width; x++)
					row[x]= in.readByte();
			}
			// The count is in shorts. Every marker takes three shorts (kind, x, y), so dividing by
			// 3 gives the number of markers.
			int actorCount2= in.readInt()/3;
			// Reset on every call, so the actors of layer 1 replace those of layer 0 rather than
			// adding to them.
			actorCount= 0;
			for(int i = 0; i < actorCount2; i++)
			{
				short kind= in.readShort();
				switch(kind)
				{
				case 0:
					isoOffsets[0]= in.readShort();
					isoOffsets[1]= in.readShort();
					break;

				case 1:
					isoOffsets[2]= in.readShort();
					isoOffsets[3]= in.readShort();
					break;

				case 2:
				case 3:
				case 4:
				case 5:
					// bufferB is not reset here. startStage zeroes it once before layer 0, so
					// layer 1 markers of kinds 2 to 5 append after those of layer 0, with codes 0
					// to 3.
					offsetX[bufferB]= in.readShort();
					offsetY[bufferB]= in.readShort();
					codeTable[bufferB]= kind-2;
					bufferB++;
					break;

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					// Kind 6 maps to effect slot 0, kinds 7 and 8 to slot 1, and kinds 9 and 10 to
					// slot 2. Each slot's sprite is loaded from 130+slot only the first time it is
					// needed.
					int t= 0;
					if(kind==7||kind==8)
						t= 1;
					else if(kind==9||kind==10)
						t= 2;
					actors[actorCount][0]= actors[actorCount][2]= in.readShort();
					actors[actorCount][1]= actors[actorCount][3]= in.readShort();
					actors[actorCount][6]= t;
					actors[actorCount][5]= kind;
					actors[actorCount][4]= actorCount%4;
					if(effectSprites[t]==null)
						effectSprites[t]= loadSpriteDefault(130+t);
					actorCount++;
					break;
				}
			}
		}
		catch(Exception exception)
		{ ; }
	}


	private static void startStage(int mapType, int encryptType)
	{
		int mapIdx, dataIdx, extraIdx;
		// handValues has 31 entries per map type: +0 is the map chunk, +1 the layer 0 stream, +2
		// the layer 1 stream (-1 for none) and +4+encryptType the grid colour.
		mapIdx= handValues[mapType*31];
		dataIdx= handValues[mapType*31+1];
		extraIdx= handValues[mapType*31+2];
		byte encIdx;
		// saveBuffer maps a chunk index to its block. The block must be loaded before readChunk is
		// called and is unloaded only after both layers are read.
		loadChunkTable(encIdx= saveBuffer[mapIdx]);
		currentMap= createSprite(readChunk(mapIdx), encryptType, true);
		gridColor= handValues[mapType*31+4+encryptType];
		bufferB= 0;
		loadMapData(0, openDataStream(dataIdx));
		if(extraIdx!=-1)
			loadMapData(1, openDataStream(extraIdx));
		else
		{
			// With no second layer, layer 1 is emptied with zero size so nothing from the previous
			// stage stays behind.
			mapTiles[1]= (byte[][])null;
			mapWidths[1]= 0;
			mapHeights[1]= 0;
		}
		// The map's raw data is dropped once the sprite is built, so its memory can be reclaimed
		// by the gc call below.
		currentMap.data= null;
		// Cells are 32 by 16 pixels, so a layer 0 that is 20 by 10 cells gives 640 and 160.
		mapHeight= mapWidths[0]*32;
		mapPixelHeight= mapHeights[0]*16;
		unloadBlock(encIdx);
		markViewDirty();
		System.gc();
	}

	private static void createBackBuffer()
	{
		bufferWidth= 288;
		bufferHeight= 272;
		backBuffer= Image.createImage(bufferWidth, bufferHeight);
		backGraphics= backBuffer.getGraphics();
		System.gc();
	}

	private static void clearMapCache()
	{
		currentMap= null;
		for(int i=0; i<mapTiles.length; i++)
			mapTiles[i]= (byte[][])null;
	}

	private static void loadSpriteSet(int side, int flag)
	{
		// k is the block currently loaded, or -1 for none. Units whose chunks share a block load
		// it once, and switching blocks unloads the previous one first.
		int unitType, k=-1;
		Sprite[] spriteArr= tileSprites[side];
		for(int i=0; i<unitCountPerSide[side]; i++)
		{
			int chunkIndex;
			unitType= entityTiles[side][i][1];
			// unitTable has 12 shorts per unit type, and flag selects the entry from offset 8.
			// Chunk values -1 and -2 mean the type has no sprite, so its slot is set to null.
			chunkIndex= unitTable[unitType*12+8+flag];
			Sprite spriteF;
			if(chunkIndex!=-1&&chunkIndex!=-2)
			{
				int block;
				block= saveBuffer[chunkIndex];
				if(block!=k)
				{
					if(k!=-1)
						unloadBlock(k);
					k= block;
					loadChunkTable(k);
				}
				spriteF= createSprite(readChunk(chunkIndex), playerIndex, false);
			}
			else
				spriteF= null;
			spriteArr[unitType]= spriteF;
			int j= -1;
			// Unit types 0, 1, 2 and 10 use explosion slots 2, 0, 1 and 3, loaded once from
			// 123+slot.
			switch(unitType)
			{
			case 0:
				j= 2;
				break;
			case 1:
				j= 0;
				break;
			case 2:
				j= 1;
				break;
			case 10:
				j= 3;
				break;
			}
			if(j!=-1&&explosionSprites[j]==null)
				explosionSprites[j]= loadSpriteCached(123+j, true);
		}
		// Unloads the last block, so no block stays loaded after the loop.
		if(k!=-1)
			unloadBlock(k);
	}

	private static void clearSpriteCache()
	{
		Sprite[] sprArr;
		for(int i=0; i<tileSprites.length; i++)
			for(int j=0; j<(sprArr= tileSprites[i]).length; j++)
				sprArr[j]= (Sprite)null;
	}

	private static void updateSpriteState(int side, byte[] entry)
	{
		byte type= entry[1];
		Sprite spr= tileSprites[side][type];
		if(spr==null)
			return;
		byte[][] tiles= entityTiles[side];
		boolean flag= false;
		// entry[0] is the entity's index in its side's list. Only entities after it are checked
		// for the same type.
		int i= entry[0]+1;
		// only the last entity of this type rebuilds the sprite's frames
		for(; i<unitCountPerSide[side]; i++)
			if(type==tiles[i][1])
			{
				flag= true;
				break;
			}
		if(!flag)
		{
			int j;
			spr.clearFrames();
			for(j=0; j<unitCountPerSide[side]; j++)
				if(type==tiles[j][1])
				{
					// Frames are re-added for every entity of this type, with byte 4 of the entity
					// choosing the frame. Types 3 and 17 add frame 4+n before frame n, type 9 adds
					// 0, 4, 1 and 5, and types 8, 10, 11 and 16 always use frame 0.
					switch(type)
					{
					case 3:
						spr.addFrames(playerIndex, 4+tiles[j][4]);
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					case 8:
					case 10:
					case 11:
					case 16:
						spr.addFrames(playerIndex, 0);
						break;
					case 9:
						spr.addFrames(playerIndex, 0);
						spr.addFrames(playerIndex, 4);
						spr.addFrames(playerIndex, 1);
						spr.addFrames(playerIndex, 5);
						break;
					case 17:
						spr.addFrames(playerIndex, 4+tiles[j][4]);
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					default:
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					}
				}
		}
		System.gc();
	}

	private static void releaseLevelData()
	{
		clearMapCache();
		clearSpriteCache();
		for(int i = 0; i < bulletSprites.length; i++)
			bulletSprites[i] = (Sprite)null;
		for(int i = 0; i < unitList.length; i++)
			unitList[i] = (Sprite)null;
		// Only explosion slots 0 to 3, 5 and 6 and attack icon 3 are cleared here. The other slots
		// keep their sprites across levels.
		explosionSprites[5] = (Sprite)null;
		explosionSprites[6] = (Sprite)null;
		for(int i = 0; i < effectSprites.length; i++)
			effectSprites[i] = (Sprite)null;
		hudSprite = (Sprite)null;
		bossSprite = (Sprite)null;
		for(int i = 0; i < 4; i++)
			explosionSprites[i] = (Sprite)null;
		attackIcons[3] = (Sprite)null;
		enemySprite = (Sprite)null;
		for(int i = 0; i < 2; i++)
			barSprites[i] = (Sprite)null;
		modeSprite = (Sprite)null;
		bufferK = (byte[])null;
		// cacheBuffer is released only when bit value 8 of flags is set, and otherwise survives
		// into the next level.
		if((flags&8)!=0)
			cacheBuffer = (byte[])null;
		System.gc();
	}

	private static byte[] packStatValues()
	{
		// Holds 22 stats, 27 best scores and 8 action counts at 4 bytes each, 228 bytes in all.
		// Each int is written most significant byte first, so 258 becomes 0, 0, 1, 2.
		byte[] s = new byte[22*4+27*4+8*4];
		int idx = 0;
		for(int i = 0; i < 22; i++)
		{
			int v = statValues[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		for(int i = 0; i < 27; i++)
		{
			int v = bestScores[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		for(int i = 0; i < 8; i++)
		{
			int v = actionCounts[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		return s;
	}

	private static void unpackStatValues(byte[] buffer)
	{
		int value;
		// The arrays are always replaced, in the same order as packStatValues. A record shorter
		// than 228 bytes throws partway, and the exception is swallowed by loadStatsRecord.
		statValues = new int[22];
		int idx = 0;
		for(int i = 0; i < 22; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			statValues[i] = value;
		}
		bestScores = new int[27];
		for(int i = 0; i < 27; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			bestScores[i] = value;
		}
		actionCounts = new int[8];
		for(int i = 0; i < 8; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			actionCounts[i] = value;
		}
	}

	private static void loadStatsRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("0", true);
			if(rs.getNumRecords() == 0)
			{
				// First run: slot 13 starts at -1 and slots not listed, such as 1, keep Java's
				// default of 0. The defaults are then stored as record 1.
				statValues = new int[22];
				statValues[0]= 1; statValues[2]= 0; statValues[3]= 1; statValues[4]= 1;
				statValues[5]= 0; statValues[6]= 0; statValues[7]= 0; statValues[8]= 0;
				statValues[9]= 0; statValues[10]= 1;statValues[11]= 1;statValues[12]= 0;
				statValues[13]= -1; statValues[14]= 0; statValues[15]= 0; statValues[16]= 0;
				statValues[17]= 0; statValues[18]= 0; statValues[19]= 0; statValues[20]= 0;
				statValues[21]= 0;
				bestScores = new int[27];
				for(int i = 0; i < 27; i++)
					bestScores[i] = 0;
				actionCounts = new int[8];
				for(int i = 0; i < 8; i++)
					actionCounts[i] = 0;
				rs.addRecord(packStatValues(), 0, 22*4+27*4+8*4);
			}
			else
				unpackStatValues(rs.getRecord(1));
			// Runs checkStatSlot for every slot so the loaded values take effect at once. Only
			// slots 0 and 2 have any effect.
			for(int i = 0; i < 22; i++)
				checkStatSlot(i);
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static void checkStatSlot(int slot)
	{
		switch(slot)
		{
			case 0:
				if(statValues[slot] != 0)
				{
					// A non-zero slot 0 enables MidiPlayer. A zero value stops all playback before
					// disabling it.
					if(!MidiPlayer.enabled)
						MidiPlayer.enabled = true;
				}
				else if(MidiPlayer.enabled)
				{
					MidiPlayer.stopAll();
					MidiPlayer.enabled = false;
				}
				break;

			case 2:
				// Slot 2 loads block 0 whenever mapData is still null, whatever the slot's value.
				if(mapData == null)
					loadBlock(0);
				break;
		}
	}

	private static void saveStatsRecord()
	{
		// Records the current level in slot 13. The bytes written to store "1" are those of
		// bufferK.
		statValues[13] = difficulty;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("1", true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(bufferK, 0, bufferK.length);
			else
				rs.setRecord(1, bufferK, 0, bufferK.length);
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static byte[] serializeSaveState()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		try
		{
			// Arrays are written raw with no lengths, in an order that deserializeSaveState must
			// match field for field. Loading works only while the arrays keep the same sizes.
			for(int i = 0; i < entityTiles.length; i++)
				for(int j = 0; j < entityTiles[i].length; j++)
					out.write(entityTiles[i][j]);
			for(int i = 0; i < entityValues.length; i++)
				for(int j = 0; j < entityValues[i].length; j++)
					out.write(entityValues[i][j]);
			for(int i = 0; i < cellFlags.length; i++)
				for(int j = 0; j < cellFlags[i].length; j++)
					out.write(cellFlags[i][j]);
			for(int i = 0; i < cellStates2.length; i++)
				out.write(cellStates2[i]);
			for(int i = 0; i < actionLog.length; i++)
				out.write(actionLog[i]);
			for(int i = 0; i < cardLengths.length; i++)
				out.writeInt(cardLengths[i]);
			for(int i = 0; i < counterB.length; i++)
				out.writeInt(counterB[i]);
			out.writeInt(nextSide);
			out.writeInt(coinCount);
			out.writeInt(bestTime);
			out.writeBoolean(cancelled);
			out.writeInt(candidateCount);
			out.writeBoolean(abortRequested);
			out.writeInt(currentSide2);
			out.write(cardOffsets);
			out.writeInt(cardTotals[0]);
			out.writeInt(cardTotals[1]);
			for(int i = 0; i < hpValues.length; i++)
				out.writeInt(hpValues[i]);
			for(int i = 0; i < activeValues.length; i++)
				out.writeInt(activeValues[i]);
		}
		catch(Exception exception)
		{;}
		return byteStream.toByteArray();
	}

	private static void loadSettingsRecord()
	{
		// Set to -1 before reading, so slot 13 stays -1 when store "1" is empty or cannot be read.
		statValues[13]= -1;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("1", true);
			int count= rs.getNumRecords();
			if(count!= 0)
				deserializeSaveState(rs.getRecord(1));
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static void deserializeSaveState(byte[] buffer)
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		DataInputStream in = new DataInputStream(byteStream);

		try
		{
			// Reads into the existing arrays, so their sizes set how many bytes each field takes.
			// A short buffer throws, and every field after that point keeps its previous value.
			for(int i = 0; i < entityTiles.length; i++)
				for(int j = 0; j < entityTiles[i].length; j++)
					in.read(entityTiles[i][j]);
			for(int i = 0; i < entityValues.length; i++)
				for(int j = 0; j < entityValues[i].length; j++)
					in.read(entityValues[i][j]);
			for(int i = 0; i < cellFlags.length; i++)
				for(int j = 0; j < cellFlags[i].length; j++)
					in.read(cellFlags[i][j]);
			for(int i = 0; i < cellStates2.length; i++)
				in.read(cellStates2[i]);
			for(int i = 0; i < actionLog.length; i++)
				in.read(actionLog[i]);
			for(int i = 0; i < cardLengths.length; i++)
				cardLengths[i] = in.readInt();
			for(int i = 0; i < counterB.length; i++)
				counterB[i] = in.readInt();
			nextSide= in.readInt();
			coinCount= in.readInt();
			bestTime= in.readInt();
			cancelled= in.readBoolean();
			candidateCount= in.readInt();
			abortRequested= in.readBoolean();
			currentSide2= in.readInt();
			in.read(cardOffsets);
			cardTotals[0]= in.readInt();
			cardTotals[1]= in.readInt();
			for(int i = 0; i < hpValues.length; i++)
				hpValues[i] = in.readInt();
			for(int i = 0; i < activeValues.length; i++)
				activeValues[i] = in.readInt();
		}
		catch(Exception exception)
		{ ; }
	}

}
