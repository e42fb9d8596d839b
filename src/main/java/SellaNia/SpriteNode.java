/*
 * Animates one sprite within a parent chain. Positions are stored as pixels times 256. draw adds
 * all ancestor offsets before converting to pixels. update advances frames using the renderer's
 * per-frame durations.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

final class SpriteNode {
    int x;
    int y;
    int flags;
    SpriteSheet renderer;
    int animation;
    int frame;
    int frameTimer;
    SpriteNode parent;

    SpriteNode(SpriteSheet sprite, SpriteNode parent) {
        this.renderer = sprite;
        this.parent = parent;
    }

    final void setPosition(int x, int y) {
        this.x = x << 8;
        this.y = y << 8;
    }

    final void setAnimation(int animation) {
        // Reapplying the same animation keeps the current frame and timer running.
        if (animation != this.animation) {
            this.animation = animation;
            this.frame = 0;
            this.frameTimer = 0;
        }
    }

    final void draw(Graphics g) {
        if (this.renderer == null) {
            return;
        }
        int pixelX = this.x;
        int pixelY = this.y;

        // Accumulate offsets of all ancestors
        for (SpriteNode p = this.parent; p != null; p = p.parent) {
            pixelX += p.x;
            pixelY += p.y;
        }

        // For example, a child at 768 under a parent at 2560 sums to 3328 and is drawn at pixel
        // 13.
        pixelX = toScreenX(pixelX);
        pixelY = toScreenY(pixelY);
        // A non-negative frameTimer draws one frame stepped by update. A negative timer lets the
        // renderer animate, or draws a bare sprite if animation is negative too.
        if (this.frameTimer >= 0) {
            this.renderer.drawFrame(g, this.animation, this.frame, pixelX, pixelY, this.flags, 0, 0);
        } else if (this.animation >= 0) {
            this.renderer.drawAnimation(g, this.animation, pixelX, pixelY, this.flags);
        } else if (this.frame >= 0) {
            this.renderer.paintFrame(g, this.frame, pixelX, pixelY, this.flags, 0, 0);
        }
    }

    final void update() {
        if (this.renderer == null) {
            return;
        }
        if (this.frameTimer < 0) {
            return;
        }
        int duration;
        // A zero duration holds the frame. With duration 3, the frame advances every third tick
        // and wraps to 0 after the last frame.
        if ((duration = this.renderer.frameDuration(this.animation, this.frame)) == 0) {
            return;
        }
        this.frameTimer++;
        if (duration > this.frameTimer) {
            return;
        }
        this.frameTimer = 0;
        ++this.frame;
        if (this.frame >= this.renderer.frameCount(this.animation)) {
            this.frame = 0;
        }
    }

    private static int toScreenX(int value) {
        return value >> 8;
    }

    private static int toScreenY(int value) {
        return value >> 8;
    }
}
