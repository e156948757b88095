package com.od105.bossmusic;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Silences every other music source while a boss track is active.
 *
 * <p>Music and record sounds are queued as they start and stopped on the next {@code silenceNew} call,
 * unless they are among the sounds to keep.
 */
public class OtherMusicSilencer implements SoundEventListener {
	/**
	 * Filled by the sound manager callback and drained by silenceNew without extra locking.
	 */
	private final Queue<SoundInstance> pending = new ConcurrentLinkedQueue<>();
	private boolean attached;

	@Override
	public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
		SoundSource source = sound.getSource();
		// Only music and record sounds are queued; other sources are never stopped here.
		if (source == SoundSource.MUSIC || source == SoundSource.RECORDS) {
			this.pending.add(sound);
		}
	}

	/** Registers the listener once. */
	public void attach(Minecraft minecraft) {
		// Adding the listener twice would queue every sound twice.
		if (!this.attached) {
			this.attached = true;
			minecraft.getSoundManager().addListener(this);
		}
	}

	/** Stops every music and record sound that is already playing and forgets anything still queued. */
	public void silenceAll(Minecraft minecraft) {
		SoundManager sounds = minecraft.getSoundManager();
		// A null sound id stops every sound in that source.
		sounds.stop(null, SoundSource.MUSIC);
		sounds.stop(null, SoundSource.RECORDS);
		// Queued sounds are cleared so later silenceNew calls do not stop them again.
		this.pending.clear();
	}

	/** Stops every music sound that started since the last call, except the ones just played here. */
	public void silenceNew(Minecraft minecraft, SoundInstance music, @Nullable SoundInstance extra) {
		SoundInstance sound;
		while ((sound = this.pending.poll()) != null) {
			// Compared by identity; a null extra excludes nothing.
			if (sound != music && sound != extra) {
				minecraft.getSoundManager().stop(sound);
			}
		}
	}

	/** Stops every music sound that started since the last call, except the ones given. */
	public void silenceNew(Minecraft minecraft, Collection<? extends SoundInstance> kept) {
		SoundInstance sound;
		while ((sound = this.pending.poll()) != null) {
			// Uses the collection's contains, so what counts as kept depends on its equality
			// rules.
			if (!kept.contains(sound)) {
				minecraft.getSoundManager().stop(sound);
			}
		}
	}

	/** Drops every queued sound. */
	public void forget() {
		this.pending.clear();
	}
}
