/*
 * Holds one animated instance of a Sprite: a position kept in fixed point with 8 fractional bits,
 * a current sequence, frame and tick, and an optional parent chain whose positions add to its own.
 * Callers pick a sequence with setSequence, step time with advance, and draw with drawFrame or
 * drawWithParents. The sign of tick chooses what is painted: one frame of the sequence, the
 * sprite's whole animation, or a lone frame. Frame counts from owner.frameCounts are read as
 * unsigned bytes throughout.
 */
import javax.microedition.lcdui.Graphics;

//人物节点类
final class AnimNode {
    int x;  //坐标
    int y;
    int flags;
    Sprite owner; //所属人物类
    int sequence; //动作序列
    int frame; //帧
    int tick;
    int[] buffer; //缓冲区
    AnimNode parent; //父节点


    AnimNode() {
    }

    /**
     * Stores the given pixel coordinates shifted left by 8, so x = 3 is kept as 768.
     */
    AnimNode(Sprite owner, int x, int y, AnimNode parent) {
        this.x = x << 8;
        this.y = y << 8;
        this.owner = owner;
        this.buffer = new int[4];
        this.parent = parent;
    }

    //设置动作
    final void setSequence(int sequence) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.tick = 0;
        }

    }

    //判断动作是否完成
    final boolean isSequenceDone() {
        if (this.sequence < 0) {
            return true;
        } else if (this.frame != (this.owner.frameCounts[this.sequence] & 255) - 1) {
            return false;
        } else {
            int duration;
            return (duration = this.owner.getFrameDuration(this.sequence, this.frame)) == 0 || this.tick == duration - 1;
        }
    }

    //计算持续时间
    final int totalDuration(int seq) {
        int sum = 0;
        int count = owner.frameCounts[seq] & 255;
        for (int i = 0; i < count; ++i) {

            sum += owner.getFrameDuration(seq, i);
        }
        return sum;
    }

    /**
     * Switching sequence through setSequence restarts frame and tick at 0, but passing the current
     * sequence keeps playback where it is.
     */
    final void drawFrame(Graphics gr, int x, int y, int sequence) {
        setSequence(sequence);
        if (tick >= 0) {
            owner.paintAnimFrame(gr, this.sequence, frame, x, y, flags, 0, 0);
        } else if (this.sequence >= 0) {
            owner.paintAnim(gr, this.sequence, x, y, flags);
        } else if (frame >= 0) {
            owner.paintFrame(gr, frame, x, y, flags, 0, 0);
        }
    }

    //累加父节点坐标后绘制
    final void drawWithParents(Graphics gr) {
        if (owner == null) return;
        int offsetX = x, offsetY = y;
        // Adds every ancestor's fixed-point offset before converting once, so a child at 512 under
        // a parent at 2560 draws at 12 pixels.
        for (AnimNode ancestor = parent; null != ancestor; ancestor = ancestor.parent) {
            offsetX += ancestor.x;
            offsetY += ancestor.y;
        }
        offsetX = toPixelX(offsetX) + 0;
        offsetY = toPixelY(offsetY) + 0;
        if (tick >= 0) {
            owner.paintAnimFrame(gr, this.sequence, this.frame, offsetX, offsetY, this.flags, 0, 0);
        } else if (this.sequence >= 0) {
            owner.paintAnim(gr, this.sequence, offsetX, offsetY, this.flags);
        } else if (this.frame >= 0) {
            owner.paintFrame(gr, this.frame, offsetX, offsetY, this.flags, 0, 0);
        }

    }

    final int[] getHitBox(int hitboxIndex) {
        // The rectangle query gets pixel coordinates, the fixed-point position shifted right by 8.
        int[] offset = new int[]{x >> 8, this.y >> 8};
        return this.owner.getAnimFrameRect(this.sequence, this.frame, offset, this.flags, hitboxIndex);
    }

    final void advance() {
        if (owner == null) return;
        if (tick < 0) return;
        int duration = owner.getFrameDuration(sequence, frame);
        // A zero-duration frame holds: tick and frame stay unchanged, so the animation stops on
        // it.
        if (duration == 0) return;
        ++tick;
        // With a duration of 3 the tick runs 1, 2, 3, then resets to 0 and the frame moves on,
        // wrapping to 0 after the sequence's last frame.
        if (duration <= tick) {
            tick = 0;
            ++frame;
            if (frame >= (owner.frameCounts[sequence] & 255)) {
                frame = 0;
            }
        }

    }

    final int[] renderToBuffer() {
        // buffer is null only for nodes made with the no-argument constructor; the same array is
        // filled and returned on every call.
        if (buffer == null) {
            buffer = new int[4];
        }
        if (owner == null) return buffer;
        if (tick >= 0) {
            owner.getAnimFrameBounds(buffer, sequence, frame, x, y,
                    flags, 0, 0);
        } else if (sequence >= 0) {
            owner.getAnimBounds(buffer, sequence, x, y);
        } else if (frame >= 0) {
            owner.getFrameBounds(buffer, frame, x, y,
                    flags, 0, 0);
        }
        return buffer;
    }

    private static int toPixelX(int fixedX) {
        return (fixedX >> 8) * 1 / 1;
    }

    private static int toPixelY(int fixedY) {
        return (fixedY >> 8) * 1 / 1;
    }
}
