package com.fenveza.nmesh.mixin;

import com.fenveza.nmesh.collision.MeshCollisionIndex;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Runs an entity's requested movement through the mesh collision faces (with ice momentum) before
 * the game's own block collision, and records the result for the next tick's momentum.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 nmesh$collideWithMeshes(Vec3 movement) {
        Entity self = (Entity) (Object) this;
        Vec3 prepared = MeshCollisionIndex.prepareMovement(self, movement);
        Vec3 result = MeshCollisionIndex.clipMovement(self.level(), self.getBoundingBox(), prepared);
        MeshCollisionIndex.recordMovement(self, result);
        return result;
    }
}
