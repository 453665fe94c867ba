package it.belmedor.maxPillars.commands;

import it.belmedor.maxPillars.utilities.Arena;

import java.util.Objects;

/** Holds the mutable working copy of an arena for a player during a setup session. */
public final class SetupSession
{
	private final Arena workingCopy;

	public SetupSession(Arena workingCopy)
	{
		// A null working copy is rejected here, so getWorldName can rely on it.
		this.workingCopy = Objects.requireNonNull(workingCopy, "workingCopy");
	}

	public Arena getWorkingCopy()
	{
		return workingCopy;
	}

	public String getWorldName()
	{
		return workingCopy.getWorldName();
	}
}
