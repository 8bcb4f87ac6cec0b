package net.minecraft.client;

/** Stand-in for Minecraft's key binding: held state and queued clicks. */
public final class KeyMapping {
    private boolean down;
    private int clickCount;

    public void setDown(boolean down) {
        this.down = down;
    }

    /** One press: the key is queued as clicked once. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
