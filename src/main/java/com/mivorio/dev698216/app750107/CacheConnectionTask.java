package com.mivorio.dev698216.app750107;

/**
 * The type of the screens' pending cache task field. The field is only ever set to null, so the
 * class has no members.
 */
public final class CacheConnectionTask
{
}
