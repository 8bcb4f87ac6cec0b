package net.minecraft.world.level.saveddata;

/** Stand-in for Minecraft's saved data: state written to the world folder when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
