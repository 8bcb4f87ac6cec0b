package net.minecraft.server.packs;

/** Stand-in for Minecraft's pack types: client assets and server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
