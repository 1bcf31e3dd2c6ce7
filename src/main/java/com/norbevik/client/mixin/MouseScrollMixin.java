/*
 * Hooks the start of class_312's method_1598 and, while the music center overlay is open, sends
 * only the vertical scroll amount to it.
 */
package com.norbevik.client.mixin;

import com.norbevik.client.overlay.MusicCenterOverlay;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 拦截鼠标滚轮事件，音乐中心界面打开时滚轮交给界面处理
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MouseScrollMixin {

    /**
     * cancellable = true is required for ci.cancel() below; without it, Mixin rejects the cancel
     * call.
     */
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void norbevik$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (MusicCenterOverlay.isOpen()) {
            MusicCenterOverlay.onMouseScroll(vertical);
            // Cancelling skips the rest of method_1598, so the game does not also act on this
            // scroll, and the horizontal amount is dropped.
            ci.cancel();
        }
    }
}
