// Stand-in for NeoForge's ModContainer: a loaded mod, handed to its entry class.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
