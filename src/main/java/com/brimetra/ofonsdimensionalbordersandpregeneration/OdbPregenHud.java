/*
 * Shows the active pregeneration job's progress as a boss bar, only to operators who have opted
 * in. tick counts calls and runs refreshNow once every HUD_REFRESH_TICKS calls. refreshNow asks
 * OdbPregenManager.activeStatus for the job, lazily builds one static bar shared by all viewers,
 * and updates its progress, color and title. It then checks every online player against permission
 * level 2 and their stored preference in OdbHudSavedData. clear drops the bar when no job is
 * active or the server starts or stops, so the next refresh builds a fresh one. Login, logout and
 * preference changes adjust who sees the bar between refreshes.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

final class OdbPregenHud
{
	/**
	 * A null bar means nothing is tracked. Non-null means a job was active at the last refresh and
	 * the bar is shown to its current viewers.
	 */
	private static ServerBossEvent bossBar;
	/**
	 * Counts tick calls since the last refresh. Both tick and clear reset it to zero.
	 */
	private static int refreshTicks;

	private OdbPregenHud()
	{
	}

	static void onServerStarted(MinecraftServer server)
	{
		// Static fields outlive a server instance, so any bar and counter left by an earlier one
		// are dropped here.
		clear();
		OdbHudSavedData.get(server);
	}

	static void onServerStopping()
	{
		clear();
	}

	static boolean isTracking()
	{
		return bossBar != null;
	}

	static void tick(MinecraftServer server)
	{
		// Pre-increment means the refresh runs on the HUD_REFRESH_TICKS-th call, after which the
		// count restarts from zero.
		if (++refreshTicks < OdbConstants.HUD_REFRESH_TICKS)
			return;

		refreshTicks = 0;
		refreshNow(server);
	}

	static void refreshNow(MinecraftServer server)
	{
		Optional<OdbPregenManager.Status> optionalStatus = OdbPregenManager.activeStatus(server);
		// With no active job, clear hides the bar, detaches all players and drops it, so
		// isTracking turns false.
		if (optionalStatus.isEmpty())
		{
			clear();
			return;
		}

		OdbPregenManager.Status status = optionalStatus.get();
		OdbPregenJob job = status.job();
		double progress = job.percentComplete();

		// Built once per tracked job and reused across refreshes. The color passed here is
		// overwritten on every refresh anyway.
		if (bossBar == null)
		{
			bossBar = new ServerBossEvent(Component.literal("ODBP Pregeneration"), progressBarColor(progress), BossEvent.BossBarOverlay.PROGRESS);
			bossBar.setDarkenScreen(false);
			bossBar.setPlayBossMusic(false);
			bossBar.setCreateWorldFog(false);
		}

		bossBar.setVisible(true);
		// percentComplete runs from 0 to 100, while boss bar progress runs from 0 to 1. For
		// example, 37.5 becomes 0.375, and any value outside the range is clamped.
		bossBar.setProgress((float) Math.max(0.0D, Math.min(1.0D, progress / 100.0D)));
		bossBar.setColor(progressBarColor(progress));
		bossBar.setName(title(status));

		OdbHudSavedData preferences = OdbHudSavedData.get(server);

		// Every online player is checked on each refresh, so losing permission or switching the
		// preference off removes them at the next refresh.
		for (ServerPlayer player : server.getPlayerList().getPlayers())
		{
			if (player.hasPermissions(2) && preferences.isEnabled(player.getUUID()))
				bossBar.addPlayer(player);
			else
				bossBar.removePlayer(player);
		}
	}

	static void onPlayerLoggedIn(ServerPlayer player)
	{
		// With no bar yet, there is nothing to join. The next refresh adds the player through its
		// loop.
		if (bossBar == null)
			return;

		// Uses the same permission and preference test as the refresh loop, so a login gets the
		// bar right away instead of at the next refresh.
		if (player.hasPermissions(2) && OdbHudSavedData.get(player.serverLevel().getServer()).isEnabled(player.getUUID()))
			bossBar.addPlayer(player);
	}

	static void onPlayerLoggedOut(ServerPlayer player)
	{
		if (bossBar != null)
			bossBar.removePlayer(player);
	}

	static boolean isEnabled(ServerPlayer player)
	{
		return OdbHudSavedData.get(player.serverLevel().getServer()).isEnabled(player.getUUID());
	}

	/**
	 * The preference is saved first. Disabling removes the player at once; enabling runs a refresh
	 * so the bar appears without waiting, or is cleared if no job is active.
	 */
	static void setEnabled(ServerPlayer player, boolean enabled)
	{
		OdbHudSavedData.get(player.serverLevel().getServer()).setEnabled(player.getUUID(), enabled);
		if (!enabled)
		{
			if (bossBar != null)
				bossBar.removePlayer(player);
		}
		else
		{
			refreshNow(player.serverLevel().getServer());
		}
	}

	private static MutableComponent title(OdbPregenManager.Status status)
	{
		OdbPregenJob job = status.job();
		double percent = job.percentComplete();
		// A PAUSED job that still has chunks in flight is shown as PAUSING until those finish.
		String displayState = job.state == OdbPregenState.PAUSED && status.inFlight() > 0L ? "PAUSING" : job.state.displayName().toUpperCase(Locale.ROOT);

		MutableComponent title = Component.literal("ODBP • ").withStyle(ChatFormatting.WHITE)
			.append(OdbText.dimension(job.dimensionId))
			.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(String.format(Locale.ROOT, "%.2f%%", percent)).withStyle(OdbText.progressColor(percent)))
			.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(job.priority.displayName().toUpperCase(Locale.ROOT)).withStyle(OdbText.priorityColor(job.priority)))
			.append(Component.literal(" • 30s ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(String.format(Locale.ROOT, "Proc %.1f", status.processedCps30())).withStyle(OdbText.processedColor()))
			.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(String.format(Locale.ROOT, "Gen %.1f", status.generatedCps30())).withStyle(OdbText.generatedColor()))
			.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(String.format(Locale.ROOT, "Exist %.1f", status.existingCps30())).withStyle(OdbText.existingColor()));

		// The failure rate is appended only above the threshold, so a rate that would print as 0.0
		// adds no segment.
		if (status.failedCps30() > 0.0001D)
		{
			title.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
				.append(Component.literal(String.format(Locale.ROOT, "Fail %.1f", status.failedCps30())).withStyle(OdbText.failedColor()));
		}

		title.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(String.format(Locale.ROOT, "%.1f MSPT", status.mspt())).withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" • W ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(status.windowUsed() + "/" + status.targetWindow()).withStyle(ChatFormatting.WHITE))
			.append(Component.literal(" • ETA ").withStyle(ChatFormatting.DARK_GRAY))
			.append(Component.literal(formatEta(status.etaSeconds())).withStyle(ChatFormatting.WHITE));

		// RUNNING adds nothing to the title. Any other state is appended, colored by the job's
		// real state rather than by the PAUSING label.
		if (!displayState.equals("RUNNING"))
		{
			title.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
				.append(Component.literal(displayState).withStyle(OdbText.stateColor(job.state)));
		}

		return title;
	}

	private static BossEvent.BossBarColor progressBarColor(double progress)
	{
		// Under 50 is red, 50 up to but not including 80 is yellow, and 80 or more is green. For
		// example, 79.99 is yellow.
		if (progress < 50.0D)
			return BossEvent.BossBarColor.RED;
		if (progress < 80.0D)
			return BossEvent.BossBarColor.YELLOW;
		return BossEvent.BossBarColor.GREEN;
	}

	private static String formatEta(long seconds)
	{
		// A negative value stands for an estimate that is not yet available.
		if (seconds < 0L)
			return "calculating";

		// Only the two largest units are shown. For example, 93,784 seconds gives 1 day, 2 hours
		// and 3 minutes and prints "1d 2h", while 125 prints "2m 5s".
		long days = seconds / 86_400L;
		long hours = (seconds % 86_400L) / 3_600L;
		long minutes = (seconds % 3_600L) / 60L;

		if (days > 0L)
			return days + "d " + hours + "h";
		if (hours > 0L)
			return hours + "h " + minutes + "m";

		long secs = seconds % 60L;
		if (minutes > 0L)
			return minutes + "m " + secs + "s";
		return secs + "s";
	}

	private static void clear()
	{
		if (bossBar != null)
		{
			// Players are detached before the reference is dropped, so clients stop showing a bar
			// that would otherwise no longer be updated.
			bossBar.removeAllPlayers();
			bossBar.setVisible(false);
			bossBar = null;
		}

		refreshTicks = 0;
	}
}
