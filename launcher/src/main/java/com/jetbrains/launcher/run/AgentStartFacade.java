/*
 * Adds process starting to AgentFacade: an optional configure process, which may be null, and the
 * main agent process, launched with a StartKind.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.FatalException;
import com.jetbrains.launcher.StartKind;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentStartFacade extends AgentFacade {

  @Nullable
  Process startConfigureProcess(@NotNull Arguments arguments) throws IOException, FatalException;

  @NotNull
  Process startProcess(@NotNull Arguments commandLineParams, @NotNull StartKind startKind) throws IOException, FatalException;

}
