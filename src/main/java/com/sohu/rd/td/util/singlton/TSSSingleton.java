/*
 * Marker type with no members; TSSSingletonManager.instance requires classes to declare it
 * directly.
 */
package com.sohu.rd.td.util.singlton;

public interface TSSSingleton extends Cleanupable
{
}
