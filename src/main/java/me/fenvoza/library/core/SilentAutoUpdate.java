package me.fenvoza.library.core;

/**
 * Only declared as a field of Splash; nothing creates or calls it.
 */
public class SilentAutoUpdate
{
}
