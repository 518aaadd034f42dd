package com.example.villagerecruits;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.tanks.TankManager;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/** The mod's start: registers its config and runs the tank controller once per server tick. */
@Mod("villagerecruits")
@Mod.EventBusSubscriber(modid = "villagerecruits")
public final class VillageRecruits {

    public VillageRecruits() {
        // Reading VRConfig.SPEC here loads VRConfig and builds the spec. As COMMON it carries
        // every setting in VRConfig.Common.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, VRConfig.SPEC);
    }

    /** After the worlds have ticked, so the controller sees this tick's positions. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the controller runs once per server tick and not twice.
        if (event.phase == TickEvent.Phase.END) TankManager.tick(event.getServer().m_129783_());
    }

    /** Deployments belong to the session that made them; a stopped server forgets them. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TankManager.reset();
    }
}
