/*
 * Reads a reference list of ids and a set of keyed samples of id:boost pairs, and scores each
 * sample by the correlation of its order against the reference order. Samples are grouped by that
 * score in a TreeMap and drained from highest to lowest score. Each sample's boosts are paired
 * with its order and sorted, and each sample becomes one series. All series are then drawn by
 * Drawer into one chart, with string or numeric x values.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.Statistic;
import com.sohu.rd.td.util.draw.Drawer;
import com.sohu.rd.td.util.reference.ComparablePair;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StatisticTester
{
	public static void main(String[] args) throws Exception
	{
		// Exactly eight arguments are required; otherwise the usage line is printed and the
		// process exits with -1.
		if (args.length != 8)
		{
			System.err
				.println("Usage: java com.sohu.rd.td.util.test.StatisticTester filename, width, hight, output, imagename, xname, yname, xisid");
			System.exit(-1);
		}
		String filename = args[0];
		int imageWidth = Integer.parseInt(args[1]);
		int imageHeight = Integer.parseInt(args[2]);
		String imageFilename = args[3];
		String imageName = args[4];
		String xName = args[5];
		String yName = args[6];
		// Boolean.parseBoolean yields true only for "true" in any case, so any other text selects
		// the numeric-x chart.
		boolean xIsID = Boolean.parseBoolean(args[7]);

		// Keys are Lists of the key parts, which compare by element, so a repeated key line
		// replaces the earlier sample; the TreeMap keeps correlation scores in ascending Double
		// order.
		Map stringArrayMap = new HashMap();
		Map correlMap = new TreeMap();

		BufferedReader reader = new BufferedReader(new FileReader(filename));
		// The first line lists the reference ids in their reference order, and each id's position
		// in it is its rank, so standardOrder is just 0..n-1.
		String[] standard = reader.readLine().split(",");
		int[] standardOrder = new int[standard.length];
		for (int i = 0; i < standardOrder.length; i++)
		{
			standardOrder[i] = i;
		}
		String line = null;
		int linecount = 0;
		while ((line = reader.readLine()) != null)
		{
			linecount++;
			String[] tmp = line.split("\\|");
			if (tmp.length != 2)
			{
				System.out.println("split error in \"|\", is: " + Arrays.asList(tmp) + " in line: " + linecount);
				continue;
			}
			List key = Arrays.asList(tmp[0].split(":"));
			String[] value = tmp[1].split(",");
			stringArrayMap.put(key, value);
		}
		reader.close();

		Set keys = stringArrayMap.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			String[] sample = (String[]) stringArrayMap.get(key);
			String[] newSample = new String[sample.length];
			int[] boost = new int[sample.length];
			for (int i = 0; i < sample.length; i++)
			{
				// Each value must look like "id:boost", so "x:3" gives id x and boost 3; a value
				// without a colon throws ArrayIndexOutOfBoundsException, and a non-integer boost
				// throws NumberFormatException.
				newSample[i] = sample[i].split(":")[0];
				boost[i] = Integer.parseInt(sample[i].split(":")[1]);
			}
			int[] order = Statistic.arrayOrderReflector(standard, newSample, 1);
			double correl = Statistic.correl(Statistic.arrayConvertor(standardOrder), Statistic
				.arrayConvertor(order));

			// Samples whose correlations are equal Doubles share one list under the same key, in
			// the order the HashMap iterates them.
			List list = (List) correlMap.get(new Double(correl));
			if (list == null)
			{
				list = new LinkedList();
			}
			// The Triple keeps the key, boosts and order together so they stay aligned once
			// grouped by score.
			Triple triple = new Triple();
			triple.setFirst(key);
			triple.setSecond(boost);
			triple.setThird(order);
			list.add(triple);
			correlMap.put(new Double(correl), list);
		}

		List boosts = new LinkedList();
		// Repeatedly taking lastKey and removing it visits scores from highest to lowest, so
		// boosts ends up in descending score order.
		while (correlMap.size() != 0)
		{
			Object key = ((TreeMap) correlMap).lastKey();
			List value = (List) correlMap.get(key);
			correlMap.remove(key);
			System.err.print("key is: ");
			ListIterator lIter = value.listIterator();
			while (lIter.hasNext())
			{
				Triple triple = (Triple) lIter.next();
				int[] boost = (int[]) triple.getSecond();
				int[] order = (int[]) triple.getThird();
				ComparablePair[] cPairs = new ComparablePair[boost.length];
				for (int i = 0; i < boost.length; i++)
				{
					// Each boost is paired with the order value at the same index, with the boost
					// as the first field.
					cPairs[i] = new ComparablePair(new Integer(boost[i]), new Integer(order[i]));
				}
				// This sorts by ComparablePair's ordering. When xIsID is set, the second fields
				// are then overwritten with reference ids by index, which needs boost.length to be
				// no larger than standard.length, and the boosts become the strings the chart of
				// string x values reads.
				Arrays.sort(cPairs);
				if (xIsID)
				{
					for (int i = 0; i < boost.length; i++)
					{
						cPairs[i].setSecond(standard[i]);
						cPairs[i].setFirst(String.valueOf(cPairs[i].getFirst()));
					}
				}
				boosts.add(new Pair(triple.getFirst(), cPairs));
				System.err.print(triple.getFirst() + ", ");
			}
			System.err.println("value is: " + key);
		}

		// Each pass grows result and name by one slot, so result[i] is the pair array of the i-th
		// series and name[i] is its key list text, such as "[a, b]".
		Pair[][] result = new Pair[0][];
		String[] name = new String[0];
		ListIterator liter = boosts.listIterator();
		while (liter.hasNext())
		{
			Pair pair = (Pair) liter.next();
			List key = (List) pair.getFirst();
			Pair[] value = (Pair[]) pair.getSecond();
			List nameKey = key;
			Pair[][] newResult = new Pair[result.length + 1][];
			String[] newName = new String[name.length + 1];
			System.arraycopy(result, 0, newResult, 0, result.length);
			System.arraycopy(name, 0, newName, 0, name.length);
			newResult[result.length] = value;
			newName[name.length] = nameKey.toString();
			result = newResult;
			name = newName;
			System.err.println(nameKey + ": " + Arrays.asList(value));
		}
		if (xIsID)
		{
			Drawer.drawImageForXisString(result, name, imageWidth, imageHeight, imageFilename, imageName, xName, yName,
					false);
		}
		else
		{
			Drawer.drawImageForXisNumber(result, name, imageWidth, imageHeight, imageFilename, imageName, xName, yName,
					false);
		}
		System.exit(0);

	}
}
