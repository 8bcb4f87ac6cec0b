package com.mojang.blaze3d.pipeline;

/** Stand-in for a render pipeline, named only (the stand-in draws nothing). */
public record RenderPipeline(String location) {
}
