/*
 * Describes one imported item model: an identifier, its mesh template and a display scale. It is
 * serialized with a Codec for saved data and with FriendlyByteBuf for the network. The compact
 * constructor normalizes the scale on every path, whether codec, read or direct construction.
 * idForName turns a free-form source name into a path, and validId accepts an id only if it lies
 * in the nmesh namespace and equals what idForName produces for its own path.
 */
package com.fenveza.nmesh.modelimport;

import com.fenveza.nmesh.NeoMeshes;
import com.fenveza.nmesh.mesh.MeshTemplateData;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ImportedItemModelAsset(
    Identifier id,
    MeshTemplateData template,
    float itemScale
) {
    /**
     * These world-wide caps are enforced by ImportedItemModelState when saved data loads and on
     * every put.
     */
    public static final int MAX_MODELS = 128;
    public static final int MAX_TOTAL_VERTICES = 131_072;
    public static final int MAX_TOTAL_FACES = 262_144;

    /**
     * When idForName produces one of these paths, it appends "_model", so a source named "face
     * tool" becomes "face_tool_model".
     */
    private static final Set<String> BUILT_IN_ITEM_MODELS = Set.of(
        "collision_settings_tool", "collision_tool", "face_tool", "mesh_delete_tool", "mesh_template",
        "model_import_tool", "render_tool", "saved_mesh_template", "selection_tool",
        "vertex_delete_tool", "vertex_tool");
    /**
     * Older or hand-written data without item_scale decodes as 1.0.
     */
    public static final Codec<ImportedItemModelAsset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Identifier.CODEC.fieldOf("id").forGetter(ImportedItemModelAsset::id),
        MeshTemplateData.CODEC.fieldOf("mesh").forGetter(ImportedItemModelAsset::template),
        Codec.FLOAT.optionalFieldOf("item_scale", 1.0F).forGetter(ImportedItemModelAsset::itemScale)
    ).apply(instance, ImportedItemModelAsset::new));

    public ImportedItemModelAsset {
        itemScale = (float) ImportScale.normalize(itemScale);
    }

    /**
     * Lowercases the name and keeps only a-z, 0-9, '.' and '-'. Each run of other characters,
     * including underscores, becomes one underscore, and leading and trailing runs are dropped.
     * For example, "  My Model!! v2" becomes "my_model_v2".
     */
    public static Identifier idForName(String sourceName) {
        String source = sourceName == null ? "" : sourceName.strip().toLowerCase(Locale.ROOT);
        StringBuilder path = new StringBuilder(Math.min(source.length(), 128));
        boolean previousUnderscore = false;
        // The output is capped at 128 characters, so longer names are cut short.
        for (int i = 0; i < source.length() && path.length() < 128; i++) {
            char character = source.charAt(i);
            boolean allowed = character >= 'a' && character <= 'z'
                || character >= '0' && character <= '9'
                || character == '.' || character == '-';
            if (allowed) {
                path.append(character);
                previousUnderscore = false;
            } else if (!previousUnderscore && !path.isEmpty()) {
                path.append('_');
                previousUnderscore = true;
            }
        }
        // This also removes an underscore left at the end when the 128-character cap cuts the
        // name.
        while (!path.isEmpty() && path.charAt(path.length() - 1) == '_') {
            path.setLength(path.length() - 1);
        }
        // A name made only of disallowed characters, such as "!!!", ends up empty and becomes
        // "imported_model", as do "." and "..".
        if (path.isEmpty() || path.toString().equals(".") || path.toString().equals("..")) {
            path.setLength(0);
            path.append("imported_model");
        }
        if (BUILT_IN_ITEM_MODELS.contains(path.toString())) {
            path.append("_model");
        }
        return NeoMeshes.id(path.toString());
    }

    public boolean validId() {
        // Output of idForName passes unchanged when fed back in. A path with uppercase letters,
        // '/', doubled underscores or a built-in name is rewritten, so it fails the equality
        // check.
        return id.getNamespace().equals("nmesh") && id.equals(idForName(id.getPath()));
    }

    /**
     * The field order must match read.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(id);
        template.write(buffer);
        buffer.writeFloat(itemScale);
    }

    /**
     * A float read from the buffer is normalized by the constructor, so out-of-range network
     * values are clamped.
     */
    public static ImportedItemModelAsset read(FriendlyByteBuf buffer) {
        return new ImportedItemModelAsset(
            buffer.readIdentifier(), MeshTemplateData.read(buffer), buffer.readFloat());
    }
}
