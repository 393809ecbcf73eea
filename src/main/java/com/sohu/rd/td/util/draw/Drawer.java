/*
 * Turns arrays of point pairs into a line chart with JFreeChart and writes it as a JPEG file. The
 * numeric method builds XY series, while the string method builds a category chart whose x labels
 * are categories and whose y strings are parsed as doubles. In both methods isXFirst picks which
 * pair element is x. Bad arguments give false with no file written; a written chart gives true.
 * main draws a small sample chart.
 */
package com.sohu.rd.td.util.draw;

import com.sohu.rd.td.util.reference.Pair;

import java.io.FileOutputStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class Drawer {
	public static boolean drawImageForXisNumber(
			Pair<Number,Number>[][] imageData, String[] lineName, int imageSize, int imageHigh, 
			String imagePath, String imageTitle, String xAxisName, String yAxisName, boolean isXFirst) 
			throws Exception{
		// Returns false for null or empty data, a name count that differs from the series count,
		// or a non-positive width or height.
		if (null == imageData || imageData.length==0 || lineName.length!=imageData.length
			|| 0 >= imageSize || 0 >= imageHigh) {
			return false;
		}
		XYSeriesCollection xyDataSet = new XYSeriesCollection();
		// Each outer row of imageData becomes one series, labelled by the lineName at the same
		// index.
		for(int iline = 0; iline < imageData.length; iline++){
			XYSeries templine = new XYSeries(lineName[iline]);
			for(int ipoint = 0; ipoint < imageData[iline].length; ipoint++) {
				double xValue = 0, yValue = 0;
				// 与其中元素排列有关(Xais, Yaxis)
				if (isXFirst) {
					xValue = imageData[iline][ipoint].getFirst().doubleValue();
					yValue = imageData[iline][ipoint].getSecond().doubleValue();
				} else {
					yValue = imageData[iline][ipoint].getFirst().doubleValue();
					xValue = imageData[iline][ipoint].getSecond().doubleValue();
				}
				templine.add(xValue,yValue);
			}
			xyDataSet.addSeries(templine);
		}

		JFreeChart chart = ChartFactory.createXYLineChart(imageTitle, // title
				xAxisName, // x-axis label
				yAxisName, // y-axis label
				xyDataSet, // data
				PlotOrientation.VERTICAL,
				true, // create legend
				false, // generate tooltips
				false // generate URLs
		);
		FileOutputStream fos_jpg = null;
		// 创建该文件
		try {
			fos_jpg = new FileOutputStream(imagePath);
			// The quality argument 1 is JFreeChart's highest JPEG quality; imageSize is the width
			// and imageHigh the height in pixels.
			ChartUtilities.writeChartAsJPEG(fos_jpg, 1, chart, imageSize,imageHigh, null);
		} finally {
			// 此处关闭流有待商榷?
			try {
				// If opening the file threw, fos_jpg is still null, so this close fails too; that
				// failure is only printed, and the open exception still propagates.
				fos_jpg.close();
			} catch (Exception e) {
				System.err.println("pressLineImage.jsp::draw image error!");
			}
		}
		return true;
	}
	
	public static boolean drawImageForXisString(
			Pair<String,String>[][] imageData, String[] lineName, int imageSize, int imageHigh, 
			String imagePath, String imageTitle, String xAxisName, String yAxisName, boolean isXFirst) 
			throws Exception{
		if (null == imageData || imageData.length==0 || lineName.length!=imageData.length
			|| 0 >= imageSize || 0 >= imageHigh) {
			return false;
		}
		// Each y value is stored under its series name as the row key and its x string as the
		// category.
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for(int iline = 0; iline < imageData.length; iline++){
			for(int ipel = 0; ipel < imageData[iline].length; ipel++) {
				String xValue = null;
				double yValue = 0;
				// 与其中元素排列有关(Xais, Yaxis)
				if (isXFirst) {
					xValue = imageData[iline][ipel].getFirst();
					// A y string that does not parse as a double throws NumberFormatException out
					// of the method, e.g. "3" gives 3.0 but "3a" fails.
					yValue = Double.parseDouble(imageData[iline][ipel].getSecond());
				} else {
					yValue = Double.parseDouble(imageData[iline][ipel].getFirst());
					xValue = imageData[iline][ipel].getSecond();
				}
				dataset.addValue(
						yValue,
						lineName[iline],
						xValue);
			}
		}
		

		// 创建线型图
		JFreeChart chart = null;
		// 图形,提示,x轴说明,y轴说明
		chart = ChartFactory.createLineChart(imageTitle, // title
				xAxisName, // x-axis label
				yAxisName, // y-axis label
				dataset, // data
				PlotOrientation.VERTICAL,
				true, // create legend
				false, // generate tooltips
				false // generate URLs
		);
		FileOutputStream fos_jpg = null;
		// 创建该文件
		try {
			fos_jpg = new FileOutputStream(imagePath);
			ChartUtilities.writeChartAsJPEG(fos_jpg, 1, chart, imageSize,imageHigh, null);
		} finally {
			// 此处关闭流有待商榷?
			try {
				fos_jpg.close();
			} catch (Exception e) {
				System.err.println("pressLineImage.jsp::draw image error!");
			}
		}
		return true;
	}
	
	
	/**
	 * Builds one series "test" with categories "abcdefg" at 3 and "hijklmn" at 5, drawn at 500 by
	 * 300 pixels.
	 */
	public static void main(String[] args) throws Exception{
		Pair[][] pair = new Pair[1][2];
		pair[0][0] = new Pair();
		pair[0][0].setFirst("abcdefg");
		pair[0][0].setSecond("3");
		pair[0][1] = new Pair();
		pair[0][1].setFirst("hijklmn");
		pair[0][1].setSecond("5");
		String[] name = new String[1];
		name[0] = "test";
		Drawer.drawImageForXisString(pair, name, 500, 300, "C:/test.jpg", "test", "Xaiex", "Yaiex", true);
	}
	
}
