package com.jetbrains.launcher;

/** ApplicationFacade adapter. */
@SuppressWarnings("unused")
public abstract class ApplicationFacadeAdapter2 implements ApplicationFacade {
}
