package utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Constants;
import tfcomp.utils.UtilsLeo;
import tfcomp.utils.parse.FileWriterBase;

/**
 * Helper classes to format data on plot and write to file
 * 
 */
public class MeasurementDataWriter extends FileWriterBase{
    private static final Category m_cat = Category.getInstance(MeasurementDataWriter.class);
 
    /**Write measurement data(x,y) as separated text file
     * 
     * @param model model with X an d Y values and Axes names
     * @param name name of target file
     * @return 
     */
    public boolean writeData(ChartDataModel2DLabels model,String name){
        boolean ret=false;
        String output=prepareOutput(model);
        if(StringUtils.isNotBlank(output)){
             // If no target file is returned, the method reports false without writing.
             File file_ = getFile(4,name); 
             if(file_!=null){
               ret=writeData(file_, output);    
             }
        }
      return ret;
    }
    
    /**Prepare measured data to save in text file;
     * x|TOKEN|y;
     * x|TOKEN|y;
     * @param model
     * @return 
     */
    private String prepareOutput(ChartDataModel2DLabels model){
    StringBuilder sb=new StringBuilder();
    // Must run before TOKEN is read, since it chooses the separator used below.
    selectSeparatorToken();
    //first append Axes labels
    sb.append(model.getLabelX());
    sb.append(TOKEN);
    sb.append(model.getLabelY());
    sb.append(Constants.SEPARATOR);
    int counts=model.getValueCount();
    double value;
    for(int i=0;i<counts;i++){
     // X and Y values must be Number instances; both are written rounded to 2 decimals.
     sb.append(UtilsLeo.trimDoubleToString(((Number)model.getXValueAt(i)).doubleValue(),2)) ;
     value=((Number)model.getYValueAt(i)).doubleValue();
     sb.append(TOKEN) ;
     sb.append(UtilsLeo.trimDoubleToString(value,2));
     sb.append(Constants.SEPARATOR);
    }
    return sb.toString();
    }
    
    /**
     * Writes pixel index and intensity pairs. It returns false, with a warning, for null or empty
     * data or a null file.
     */
    public boolean writeIntensity(float[] data, File file_) {
        boolean ret = false;
        if (data != null && data.length > 0 && file_ != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Pixels");
            sb.append(',');//always uses comma
            sb.append("Intensity");
            sb.append(Constants.SEPARATOR);
            for (int i = 0; i < data.length; i++) {
                // The pixel index serves as the X column, starting at 0.
                sb.append(i);
                sb.append(',');
                sb.append(UtilsLeo.trimDoubleToString(data[i], 2));
                sb.append(Constants.SEPARATOR);
            }
            String output = sb.toString();
            ret = writeData(file_, output);
        } else {
            m_cat.warn("Problem writing data to file: data or file are null");
        }
        return ret;
    }
}
