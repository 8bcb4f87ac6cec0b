/*
 * Creates and registers the mod's tool items when the class first loads. Each field initialiser
 * calls register or registerLegacy, and those calls run in field order. Most item classes are
 * registered twice, once under the nmesh namespace and once under meshmod. Both registrations
 * build the same Java class, so a stack under either id behaves the same way. The is* helpers test
 * a stack against the current item and, where one exists, its legacy twin, so callers do not need
 * to know about both registrations.
 */
package com.fenveza.nmesh;

import com.fenveza.nmesh.item.CollisionSettingsToolItem;
import com.fenveza.nmesh.item.CollisionToolItem;
import com.fenveza.nmesh.item.FaceToolItem;
import com.fenveza.nmesh.item.MeshDeleteToolItem;
import com.fenveza.nmesh.item.MeshTemplateItem;
import com.fenveza.nmesh.item.ModelImportToolItem;
import com.fenveza.nmesh.item.RenderToolItem;
import com.fenveza.nmesh.item.SelectionToolItem;
import com.fenveza.nmesh.item.VertexToolItem;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MeshItems {
    public static final Item VERTEX_TOOL = register("vertex_tool", VertexToolItem::new);
    public static final Item MESH_DELETE_TOOL = register("mesh_delete_tool", MeshDeleteToolItem::new);
    /**
     * A second nmesh item built from MeshDeleteToolItem. isMeshDeleteTool matches it, but the
     * creative tab does not list it.
     */
    @Deprecated
    public static final Item VERTEX_DELETE_TOOL = register("vertex_delete_tool", MeshDeleteToolItem::new);
    public static final Item FACE_TOOL = register("face_tool", FaceToolItem::new);
    public static final Item RENDER_TOOL = register("render_tool", RenderToolItem::new);
    public static final Item COLLISION_TOOL = register("collision_tool", CollisionToolItem::new);
    public static final Item COLLISION_SETTINGS_TOOL = register("collision_settings_tool", CollisionSettingsToolItem::new);
    public static final Item MESH_TEMPLATE = register("mesh_template", MeshTemplateItem::new);
    public static final Item MODEL_IMPORT_TOOL = register("model_import_tool", ModelImportToolItem::new);
    public static final Item SELECTION_TOOL = register("selection_tool", SelectionToolItem::new);
    /**
     * Uses the same MeshTemplateItem class as MESH_TEMPLATE, so only the registry id tells a saved
     * template from a blank one. isMeshTemplate does not match this item, and isSavedMeshTemplate
     * does not match MESH_TEMPLATE.
     */
    public static final Item SAVED_MESH_TEMPLATE = register("saved_mesh_template", MeshTemplateItem::new);

    // Legacy "meshmod" items. They are recognised by the helpers below but are not shown in the
    // creative tab.
    private static final Item LEGACY_VERTEX_TOOL = registerLegacy("vertex_tool", VertexToolItem::new);
    /**
     * The legacy vertex_delete_tool is built from MeshDeleteToolItem and counts as a mesh delete
     * tool. No legacy twin is registered for mesh_delete_tool, model_import_tool or
     * selection_tool.
     */
    private static final Item LEGACY_VERTEX_DELETE_TOOL = registerLegacy("vertex_delete_tool", MeshDeleteToolItem::new);
    private static final Item LEGACY_FACE_TOOL = registerLegacy("face_tool", FaceToolItem::new);
    private static final Item LEGACY_RENDER_TOOL = registerLegacy("render_tool", RenderToolItem::new);
    private static final Item LEGACY_COLLISION_TOOL = registerLegacy("collision_tool", CollisionToolItem::new);
    private static final Item LEGACY_COLLISION_SETTINGS_TOOL = registerLegacy("collision_settings_tool", CollisionSettingsToolItem::new);
    private static final Item LEGACY_MESH_TEMPLATE = registerLegacy("mesh_template", MeshTemplateItem::new);
    private static final Item LEGACY_SAVED_MESH_TEMPLATE = registerLegacy("saved_mesh_template", MeshTemplateItem::new);

    private MeshItems() {
    }

    /**
     * Has no body. Calling it forces the JVM to initialise this class, which runs every register
     * call in the field initialisers above.
     */
    public static void initialize() {
    }

    public static boolean isVertexTool(ItemStack stack) {
        return isEither(stack, VERTEX_TOOL, LEGACY_VERTEX_TOOL);
    }

    /**
     * Matches three items: the current delete tool, the deprecated nmesh vertex delete tool and
     * the legacy meshmod one. All three are MeshDeleteToolItem instances.
     */
    public static boolean isMeshDeleteTool(ItemStack stack) {
        return stack.is(MESH_DELETE_TOOL) || stack.is(VERTEX_DELETE_TOOL) || stack.is(LEGACY_VERTEX_DELETE_TOOL);
    }

    /**
     * Kept as an alias; it gives exactly the result of isMeshDeleteTool.
     */
    @Deprecated
    public static boolean isVertexDeleteTool(ItemStack stack) {
        return isMeshDeleteTool(stack);
    }

    public static boolean isFaceTool(ItemStack stack) {
        return isEither(stack, FACE_TOOL, LEGACY_FACE_TOOL);
    }

    public static boolean isRenderTool(ItemStack stack) {
        return isEither(stack, RENDER_TOOL, LEGACY_RENDER_TOOL);
    }

    public static boolean isCollisionTool(ItemStack stack) {
        return isEither(stack, COLLISION_TOOL, LEGACY_COLLISION_TOOL);
    }

    public static boolean isCollisionSettingsTool(ItemStack stack) {
        return isEither(stack, COLLISION_SETTINGS_TOOL, LEGACY_COLLISION_SETTINGS_TOOL);
    }

    public static boolean isMeshTemplate(ItemStack stack) {
        return isEither(stack, MESH_TEMPLATE, LEGACY_MESH_TEMPLATE);
    }

    public static boolean isSavedMeshTemplate(ItemStack stack) {
        return isEither(stack, SAVED_MESH_TEMPLATE, LEGACY_SAVED_MESH_TEMPLATE);
    }

    /**
     * Checks only the nmesh item, because no meshmod twin exists for this tool.
     */
    public static boolean isModelImportTool(ItemStack stack) {
        return stack.is(MODEL_IMPORT_TOOL);
    }

    public static boolean isSelectionTool(ItemStack stack) {
        return stack.is(SELECTION_TOOL);
    }

    /**
     * Builds the key first and passes it to the properties through setId before the factory runs,
     * so the item is constructed already knowing its id. Every item is limited to a stack size of
     * one. For example, register("face_tool", FaceToolItem::new) creates nmesh:face_tool. The
     * field stores the value that Registry.register returns.
     */
    private static Item register(String path, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, NeoMeshes.id(path));
        Item item = factory.apply(new Item.Properties().stacksTo(1).setId(key));
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /**
     * Same steps as register, but with the meshmod namespace; for example, "face_tool" becomes
     * meshmod:face_tool.
     */
    private static Item registerLegacy(String path, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("meshmod", path));
        Item item = factory.apply(new Item.Properties().stacksTo(1).setId(key));
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /**
     * True when the stack holds either the nmesh item or its meshmod counterpart.
     */
    private static boolean isEither(ItemStack stack, Item current, Item legacy) {
        return stack.is(current) || stack.is(legacy);
    }
}
