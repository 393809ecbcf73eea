/*
 * Decodes a string written in a 64-symbol alphabet into text. Each symbol supplies six bits, the
 * bits are regrouped into bytes, and UTF-8-style byte sequences are reassembled into characters.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public class Fuck51ditu implements CharactorCorrector
{
    public String correct(String charactor)
    {
        // === check parameters
        if (charactor == null)
            return null;

        // === decode
        int bits = 0;
        int acc = 0;
        int len = charactor.length();
        String result = new String();

        // 去除utf8编码
        int unicode = -1;
        int cnt = 0;
        for (int i = 0; i < len; i++)
        {
            int value = charactor.codePointAt(i);
            // Symbol values are: digits 0-9, A-Z 10-35, a-z 36-61 (for 'a', 97 - 61 = 36), comma
            // 62 and underscore 63.
            if (value == '_')
                value = '?';
            else if (value == ',')
                value = '>';
            else if (value >= 'a')
                value = value - 61;
            else if (value >= 'A')
                value = value - 55;
            else
                value = value - 48;
            acc = (acc << 6) + value;
            bits += 6;
            // Takes a byte from the top of the buffer whenever eight bits are held; after two
            // symbols there are 12 bits, so one byte is taken and 4 bits remain.
            while (bits >= 8)
            {
                value = acc >> (bits - 8);
                // A byte of 0xE0 or more starts a three-byte sequence and keeps its low four bits;
                // any other byte of 0x80 or more starts a two-byte one and keeps five; each
                // continuation byte adds six bits until the character is complete.
                if (cnt > 0)
                {
                    unicode = (unicode << 6) + (value & 0x3f);
                    cnt--;
                    if (cnt == 0)
                    {
                        result = result + String.valueOf(Character.toChars(unicode));
                    }
                }
                else if (value >= 0xe0)
                {
                    unicode = (value & 0x0f);
                    cnt = 2;
                }
                else if (value >= 0x80)
                {
                    unicode = (value & 0x1f);
                    cnt = 1;
                }
                else
                {
                    result = result + String.valueOf(Character.toChars(value));
                }

                // Clears the emitted bits from acc, so only the leftover low bits carry into the
                // next symbol.
                acc -= (value << (bits - 8));
                bits -= 8;
            }
        }
        return result;
    }

    public static void main(String[] args)
    {
        Fuck51ditu f = new Fuck51ditu();
        System.err.println(f.correct("vBgKvgErvfs,vOoNvwkP"));
    }

    @Override
    public void init(String arg) throws Exception
    {
    }
}
