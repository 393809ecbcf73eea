/*
 * Marker type with no members; SingletonManager.instance requires classes to declare it directly.
 */
package com.sohu.rd.td.util.singlton;

public interface Singleton extends Cleanupable
{
}
