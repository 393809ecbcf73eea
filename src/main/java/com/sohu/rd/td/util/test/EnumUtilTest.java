/*
 * JUnit tests for EnumUtil's name-conflict check, its string round trip and its bit-mask round
 * trip, using three small enums, one of them empty.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.EnumUtil;

import java.util.Set;

import junit.framework.TestCase;

public class EnumUtilTest extends TestCase
{
    enum TE1 {a,b,c};
    enum TE2 {a,aa,b};
    enum TE3 {;};
    public void testNameConflictCheck()
    {
        // TE1 and the empty TE3 are expected to pass; TE2, which has both a and aa, is expected to
        // fail.
        assertEquals(EnumUtil.nameConflictCheck(TE1.values()),true);
        assertEquals(EnumUtil.nameConflictCheck(TE2.values()),false);
        assertEquals(EnumUtil.nameConflictCheck(TE3.values()),true);
    }
    public void testParseString()
    {
        // Round trip of the empty enum: the parsed set must be empty as well.
        String str = EnumUtil.buildString(TE3.values(),"[","]",",");
        System.out.println(str);
        Set<Enum> enumSet = EnumUtil.parseString(str,TE3.values());
        assertEquals(enumSet.size(),TE3.values().length);
        for(TE3 item : TE3.values())
            assertTrue(enumSet.contains(item));
    }
    public void testParseMask()
    {
        long mask = EnumUtil.buildMask(TE1.values());
        System.out.println(mask);
        // 3 is binary 11, and the test expects exactly a and b, the first two constants; the loop
        // stops after checking b.
        Set<Enum> enumSet = EnumUtil.parseMask(3L,TE1.values());
        assertEquals(enumSet.size(),2);
        for(TE1 item : TE1.values())
        {
            assertTrue(enumSet.contains(item));
            if(item.compareTo(TE1.b) == 0)
                break;
        }
        enumSet = EnumUtil.parseMask(mask,TE1.values());
        assertEquals(enumSet.size(),3);
        for(TE1 item : TE1.values())
            assertTrue(enumSet.contains(item));
    }
}
