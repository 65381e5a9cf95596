/*
 * Calibrates a spectrometer's pixel-to-wavelength mapping from a line-lamp spectrum. A spectrum is
 * parsed from a file or set directly, and its minimum is subtracted. Local maxima above an
 * intensity level are taken as peaks, and these are paired in order with the reference-line table
 * chosen by the light-source code. An IMSL linear regression then fits wavelength as a cubic or
 * quartic polynomial of pixel index, and the coefficients, adjusted R squared and wavelength range
 * are read back through getters. Peak detection must run before assignment and regression because
 * it is the step that selects m_lines; loadData runs the steps in that order.
 */
package Calibration;

import com.imsl.stat.ANOVA;
import com.imsl.stat.LinearRegression;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.parse.FileReaderHelper;

public class WlCalibrationHelper {
	private static final Category m_cat = Category.getInstance(WlCalibrationHelper.class);
	/**
	 * Light-source codes; each value is also the index of its name in CALIBRATION_SRC and selects
	 * a line table in getAllMaxIndices.
	 */
	public static final int HgAr_SOURCE=0;
	public static final int Ne_SOURCE=1;
	public static final int HgAr_Ne_SOURCE=2;
	public static final int HgAr_Ne_SOURCE_UVVis=3;
	public static final int HgAr_Ne_SOURCE_LOW=4;
	public static final int HgAr_Ne_VIS_LINES_SHORT=5;
	public static final int HgAr_Ne_VisNIR_SOURCE=6;
	public static final String[] CALIBRATION_SRC={"HgAr","Ne","HgAr_Ne",
		"HgAr_Ne_UVVis","HgAr_Ne_LOW","HgAr_Ne_VIS_LINES_SHORTW","HgAr_Ne_VIS_NIR_LINES"};
	/**
	 * Reference wavelengths for the HgAr source on detectors of at most 2048 pixels. Peaks are
	 * matched to lines by position, so each table's order and membership must match the peaks the
	 * detector actually shows.
	 */
	public static final double[] HgAr_VIS_LINES_2048=
	{365.1,404.66,435.84,546.07,576.95,579.07,
			696.54,706.7,738.43,750.39,763.51,772.38,794.82,
			801.48,811.53,826.45,840.82,842.46,852.14,912.5,
			922.44,965.78};
		/**
		 * Used instead of the 2048 table when m_numPixels exceeds 2048.
		 */
		public static final double[] HgAr_VIS_LINES_4000=
	{365.015,404.656,435.834,546.074,576.959,579.07,
			696.543,706.7,738.398,750.39,763.511,772.38,794.818,
			811.531,826.452,842.46,852.144,912.3,
			922.5};

public static final double[] Ne_VIS_LINES=
{585.249,588.19,594.483,597.55,602.999,607.434,
		609.62,614.31,616.36,621.73,626.65,630.38,
		633.443,638.3,640.225,650.65,653.288,659.9,
		667.8828,671.704,692.947,703.24,717.39,724.42,
		743.89};
public static final double[] HgAr_Ne_VIS_LINES=
{404.6565,435.8335,546.075,576.961,579.067,585.2487,
		588.1895,594.4834,597.5534,602.999,607.4338,609.6163,
		614.3063,616.359,621.728,626.6495,630.4789,633.4428,
		638.299,640.2248,650.6528,653.2882,659.8953,667.8277,
		671.7043,692.9467,703.2413,717.3938,724.5166,743.8898,750.3869,
		763.5106,772.376,794.8176,801.4786,811.5311,
		826.4522,840.821,842.4648,852.1442,912.2967,
		922.4499,965.7786};
public static final double[] HgAr_Ne_VIS_NIR_LINES=
{435.8335,546.075,576.961,579.067,585.2487,
		588.1895,594.4834,597.5534,602.999,607.4338,609.6163,
		614.3063,616.359,621.728,626.6495,630.4789,633.4428,
		638.299,640.2248,650.6528,653.2882,659.8953,667.8277,
		671.7043,692.9467,703.2413,717.3938,724.5166,743.8898,750.3869,
		763.5106,772.376,794.8176,801.4786,811.5311,
		826.4522,840.821,842.4648,852.1442,912.2967,
		922.4499,965.7786};
	public static final double[] HgAr_Ne_UVVIS_LINES=
	{253.65,296.73,302.15,313.16,365.015,404.6565,435.8335,
			546.075,576.961,579.067,585.2487,588.1895,594.4834,
			597.5534,602.999,607.4338,609.6163,614.3063,616.359,621.728,626.6495,
			630.4789,633.4428,638.299,640.2248,650.6528,653.2882,659.8953,
			667.8277,671.7043,692.9467,703.2413,717.3938,724.5166,743.8898,750.3869,
			763.5106,772.376,794.8176,801.4786,811.5311,
			826.4522,840.821,842.4648,852.1442,912.2967,
			922.4499,965.7786};

	public static final double[] HgAr_Ne_VIS_LINES_LOW=
	{404.6565,435.8335,546.075,576.961,579.067,585.2487,
		588.1895,594.4834,597.5534,602.999,607.4338,609.6163,
		614.3163,616.359,621.728,626.6495,630.4789,633.4428,
		638.299,640.2248,650.6528,653.2882,659.8953,667.8277,
		671.7043,692.9467,703.2413,717.3938,724.5166,743.8898,750.3869,
		763.5106,772.376,794.8176,801.4786,811.5311,
		826.4522,842.4648,852.1442,912.2967,
		922.4499,965.7786};
	
	public static final double[] HgAr_Ne_VIS_LINES_SHORTW=
{365.015,404.6565,435.8335,546.075,576.961,579.067,585.2487,
		588.1895,594.4834,597.5534,602.999,607.4338,609.6163,
		614.3063,616.359,621.728,626.6495,630.4789,633.4428,
		638.299,640.2248,650.6528,653.2882,659.8953,667.8277,
		671.7043,692.9467,703.2413,717.3938,724.5166,743.8898,750.3869,
		763.5106,772.376,794.8176,801.4786,811.5311,
		826.4522,840.821,842.4648,852.1442,912.2967,
		922.4499,965.7786};
	
	/**
	 * A new peak must lie more than this many samples after the previously accepted peak.
	 */
	private int m_minDistance=4;
	private int m_calibSource;
	private double[] m_intData;
	private int[] m_peaksIndices;
	/**
	 * Peak pixel indices actually paired with lines and fed to the regression, built by
	 * assignPeaks.
	 */
	private int[] m_peaksForRefression;
	/**
	 * Intensity threshold applied after the minimum is subtracted; zero is replaced by 1000 at
	 * detection time.
	 */
	private int m_level;
	private double[] m_lines;
	/**
	 * Regression coefficients with the intercept first, so m_numCoeff+1 entries; null until a
	 * regression runs.
	 */
	private double[] m_coeff;
	private double m_rSq;
	private int m_numPixels;
	/**
	 * Offset into m_lines of the line paired with the first peak.
	 */
	private int m_startIndex;
	/**
	 * Polynomial degree of the fit: 4 adds a quartic term, otherwise the cubic formula is used
	 * when evaluating.
	 */
	private int m_numCoeff;
	
	public WlCalibrationHelper( int source){
		m_calibSource=source;
		initValues();
	}
	private void initValues() {
		

		m_numPixels=2048;
		m_level=5000;
		m_startIndex=0;
		m_numCoeff=3;
	}
	public void setNumCoeff( int num){
		m_numCoeff=num;
	}

	/**
	 * Copies the samples into doubles; null or empty input leaves the previous spectrum in place.
	 */
	public void setData( float[] data){
		if( data!=null && data.length>0){
			m_intData=new double[data.length];
			for( int i=0; i<data.length; i++)
				m_intData[i]=data[i];
		}
	}
	public void setIntLevel( int level){
		m_level=level;
	}
	public void setNumPixels( int pix){
		m_numPixels=pix;
	}
	public void setStartIndex( int index){
		m_startIndex=index;
	}
	public void setLightSource( int src){
		m_calibSource=src;
	}
	public void setMinDistance( int dist){
		m_minDistance=dist;
	}
	/********************************************************************
	 * Selects the reference lines for the light source and returns the
	 * indices of the local maxima above the intensity level.
	 ***********************************************************************/
	public int[] getAllMaxIndices(){
		
		// Cleared so each call rebuilds the list; a source code matching no branch leaves m_lines
		// as it was.
		m_peaksIndices=null;
		if( m_calibSource==HgAr_SOURCE){
			if( m_numPixels>2048)
				m_lines=HgAr_VIS_LINES_4000;
			else
				m_lines=HgAr_VIS_LINES_2048;
		}
		else if( m_calibSource==Ne_SOURCE){
			m_lines=Ne_VIS_LINES;
		}
		else if( m_calibSource==HgAr_Ne_SOURCE){
			m_lines=HgAr_Ne_VIS_LINES;
		}
		else if( m_calibSource==HgAr_Ne_SOURCE_UVVis){
			m_lines=HgAr_Ne_UVVIS_LINES;
		}
		else if( m_calibSource==HgAr_Ne_SOURCE_LOW){
			m_lines=HgAr_Ne_VIS_LINES_LOW;
		}
		else if( m_calibSource==HgAr_Ne_VIS_LINES_SHORT){
			m_lines=HgAr_Ne_VIS_LINES_SHORTW;
		}
		else if( m_calibSource==HgAr_Ne_VisNIR_SOURCE ){
			m_lines=HgAr_Ne_VIS_NIR_LINES;
		}
		if( m_intData!=null){
			// Shifts the spectrum so its minimum is zero, making m_level relative to that
			// baseline; a repeated call subtracts zero and changes nothing.
			double minValue=UtilsLeo.findMinMax( m_intData)[0];
			for (int i=0;i<m_intData.length;i++)
			{
				m_intData[i]-=minValue;
			}
			if (m_level==0)
				m_level=1000;
			// Stops two short of the end so i+2 stays in range, and i>0 below keeps i-1 in range,
			// so the first sample and the last two are never peaks.
			for (int i=0;i<m_intData.length-2;i++)
			{
				if (m_intData[i]>m_level)
				{
					// A peak rises strictly from the left, does not rise to the right, and is
					// strictly higher than the sample two on, so a two-sample flat top is counted
					// once, at its first sample.
					if (i>0 && m_intData[i+1]<=m_intData[i] &&
							m_intData[i+2]<m_intData[i] && m_intData[i-1]<m_intData[i])
					{
						// skip maxima too close to the previous peak
						if( m_peaksIndices==null || i-m_peaksIndices[m_peaksIndices.length-1]>m_minDistance){
							// With m_minDistance 4 and a peak at 100, a maximum at 104 is dropped
							// and one at 105 is kept; the comparison is always against the last
							// accepted peak.
							m_peaksIndices=ArrayUtils.add( m_peaksIndices,  i);
						}
					}
				}
			}
		}
		// Null when no data was set or no maximum cleared the level.
		return m_peaksIndices;

	}
	/****************************************************************
	 * @param fileName
	 *************************************************************/
	public double[] parseSpectrum( File fileName){
		// Reset first, so a missing file or one without data rows yields null rather than the
		// earlier spectrum.
		m_intData=null;
		if( fileName!=null && fileName.exists()){
			FileReaderHelper.getName( fileName.getName());

			String fileString=FileReaderHelper.readFileToString( fileName);
			// Records are separated by '&', and the loop below skips the first record.
			String []lines=StringUtils.split( fileString,"&");
			if( lines!=null && lines.length>0){
				int numLines=lines.length;
				for( int i=1; i<numLines; i++){
					String[] values_st;
					// Fields are comma-separated when a comma is present, otherwise
					// whitespace-separated; the second field is the intensity, and records with
					// fewer than two fields are ignored.
					if( StringUtils.contains( lines[i], ',')==true){
						values_st=StringUtils.split( lines[i],',');
					}
					else{
						values_st=StringUtils.split(lines[i]);
					}
					if( values_st.length>1)
						m_intData=ArrayUtils.add( m_intData, UtilsLeo.stringToFloat( values_st[1]));
				}
			}
		}
		return m_intData;
	}
	private boolean assignPeaks() {
		boolean ret=false;
		// When the peak count equals the lines from m_startIndex on, all peaks are copied;
		// otherwise peaks before m_startIndex are dropped and the rest appended to
		// m_peaksForRefression.
		if( m_peaksIndices.length==m_lines.length-m_startIndex){
			m_peaksForRefression=new int[m_peaksIndices.length];
			System.arraycopy( m_peaksIndices, 0, m_peaksForRefression, 0, m_peaksIndices.length);
			ret=true;
		}
		else{
			for( int i=m_startIndex; i<m_peaksIndices.length; i++){
				m_peaksForRefression=ArrayUtils.add( m_peaksForRefression, m_peaksIndices[i]);
			}
			if( m_peaksForRefression.length==m_lines.length)
				ret=true;
		}
		return ret;
	}
	private void calculateRegression() {
		int num=m_peaksForRefression.length;
		// Runs only when every line from m_startIndex on has exactly one peak; peak i is paired
		// with line i+m_startIndex.
		if( m_lines.length-m_startIndex==num){
			double[] squared=new double[num];
			double[] cubed=new double[num];
			double[] quartic=null;
			if( m_numCoeff==4)
				quartic=new double[num];
			// Powers of the pixel index form the regressors; pixel 1000 gives 1e6 squared and 1e9
			// cubed.
			for( int i=0; i<num; i++){
				squared[i]=m_peaksForRefression[i]*m_peaksForRefression[i];
				cubed[i]=squared[i]*m_peaksForRefression[i];
				if( m_numCoeff==4)
					quartic[i]=squared[i]*squared[i];
			}
			// The second argument requests an intercept, so getCoefficients returns m_numCoeff+1
			// values with the intercept at index 0.
			LinearRegression reg =new LinearRegression(m_numCoeff,true);
			for(int i=0;i<num;i++){
				double[] input = new double[m_numCoeff];
				input[0] = m_peaksForRefression[i];
				input[1] = squared[i];
				input[2] = cubed[i];
				if( m_numCoeff==4)
					input[3] = quartic[i];
				reg.update(input, m_lines[i+m_startIndex]);
			}
			m_coeff=reg.getCoefficients();
			ANOVA anova = reg.getANOVA();
			// Adjusted R squared of the fit, exposed by getRSquared.
			m_rSq=anova.getAdjustedRSquared();
			double avg=0;
			// Re-evaluates the polynomial at each peak and logs the absolute residual in nm;
			// adding diff/num builds the mean, so residuals 0.2 and 0.4 over two lines give 0.3.
			for(int i=0;i<num;i++){
				double calcWl=0;
				if( m_numCoeff==4)
					calcWl=m_coeff[0]+m_coeff[1]*m_peaksForRefression[i]+
						m_coeff[2]*m_peaksForRefression[i]*m_peaksForRefression[i]+
						m_coeff[3]*m_peaksForRefression[i]*m_peaksForRefression[i]*m_peaksForRefression[i]+
						m_coeff[4]*m_peaksForRefression[i]*m_peaksForRefression[i]*m_peaksForRefression[i]*m_peaksForRefression[i];
				else
					calcWl=m_coeff[0]+m_coeff[1]*m_peaksForRefression[i]+
						m_coeff[2]*m_peaksForRefression[i]*m_peaksForRefression[i]+
						m_coeff[3]*m_peaksForRefression[i]*m_peaksForRefression[i]*m_peaksForRefression[i];

				double diff=Math.abs( calcWl-m_lines[i+m_startIndex]);
				avg+=diff/num;
				m_cat.info("Wavelength "+m_lines[i+m_startIndex]+": diff="+diff);
			}
			m_cat.info("Average difference,nm="+avg);
		}
		else
			m_cat.error("Number of peaks does NOT match the lines");
	}

	public double[] getCoefficients(){
		return m_coeff;
	}

	public double getRSquared() {
		return m_rSq;
	}
	/**
	 * Returns the wavelengths at pixel 0, which is the intercept alone, and at pixel
	 * m_numPixels-1, which is 2047 by default. m_coeff is dereferenced, so a regression must have
	 * run first.
	 */
	public double[] getMinMaxWavelength(){
		double[] ret=new double[2];
		ret[0]=m_coeff[0];
		int last=m_numPixels-1;
		ret[1]=0;
		if( m_numCoeff==4)
			ret[1]=m_coeff[0]+m_coeff[1]*last+m_coeff[2]*last*last+
			m_coeff[3]*last*last*last+ m_coeff[4]*last*last*last*last;
		else
			ret[1]=m_coeff[0]+m_coeff[1]*last+m_coeff[2]*last*last+
			m_coeff[3]*last*last*last;
		return ret;
	}

	private void printMaximumPositions(int[] pos){
		for( int i=0; i<pos.length; i++){
			m_cat.info( i+" "+pos[i]);
		}
	}


	/**
	 * Asks Handler for a csv file under dir, then parses, detects peaks, assigns them and fits, in
	 * that order. The regression is attempted whatever assignPeaks returns, and it logs an error
	 * when the counts differ.
	 */
	public void loadData(String dir){
		File data=Handler.instance().getFile( dir, "Select Calibration Waveklength Line Spectrum", "csv");
		if( data!=null){
			parseSpectrum(data);
			int[] ind=getAllMaxIndices();
			if( ind!=null){
				m_cat.info( "Number of peaks found= "+ind.length);
				m_cat.info( "Number of lines= "+m_lines.length);
				printMaximumPositions( ind);
				assignPeaks();
				calculateRegression();
			}
			else
				m_cat.error("No peaks above the intensity level");
		}
	}
	
	/**
	 * Runs a calibration with the HgAr_Ne table, threshold 4000 and minimum spacing 3, then prints
	 * the coefficients, R squared and wavelength range.
	 */
	public static void main(String[] arg) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		String dir="E:\\ellipsometry\\Development\\SpectrometerDevelopment\\";
		WlCalibrationHelper helper=new WlCalibrationHelper( HgAr_Ne_SOURCE);
		
		helper.setIntLevel( 4000);
		helper.setStartIndex( 0);
		helper.setNumPixels( 2048);
		helper.setNumCoeff( 3);
		helper.setMinDistance( 3);
		helper.loadData( dir);
		double[] coeff=helper.getCoefficients();
		// Coefficients stay null when no file was chosen, no peak was found or the peak and line
		// counts did not match.
		if( coeff==null){
			System.out.println( "No regression coefficients");
			return;
		}
		System.out.println( "rSq="+helper.getRSquared());
		System.out.println( "Regression coeeficients:"+coeff[0]+","+coeff[1]+","+coeff[2]+","+coeff[3]);
		if( helper.m_numCoeff==4)
			System.out.println(","+coeff[4]);
		double[] minMax=helper.getMinMaxWavelength();
		System.out.println("Wavelength range:["+UtilsLeo.trimDoubleToString( minMax[0],1)+","+
				UtilsLeo.trimDoubleToString( minMax[1],1)+"]");
	}
}
