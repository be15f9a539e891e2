/*
 * Reads a test results XML file line by line with regular expressions and sorts each test case
 * into one of four maps, by status and by whether it produced output. It then writes those maps,
 * plus a summary, to an .xlsx workbook. main checks the arguments, calls init to reset the maps
 * and runs processFile, which hands each finished test case to processData. It then builds the
 * cell styles, one sheet per map and the summary sheet, and writes the file. The maps, build
 * number and job name are static and shared between these steps, so init must run before parsing
 * and the style setters before any sheet is built.
 */
package parser;

import exceptions.InvalidCommandLineCountException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This class parses the TestNG Results XML file and writes the data into an excel file
 */
public class XMLToExcelParser {

	/**
	 * Each map is keyed by test ID, and init adds a heading row under the empty key, which sorts
	 * before every test ID. A later test with the same ID replaces the earlier one.
	 */
	static TreeMap<String,String[]> defectMap = new TreeMap<String,String[]>();
	static TreeMap<String,String[]> passMap = new TreeMap<String,String[]>();
	static TreeMap<String,String[]> fixedTestsMap = new TreeMap<String,String[]>();
	static TreeMap<String,String[]> regressionMap = new TreeMap<String,String[]>();
	
	/**
	 * Set to 1 once the first line starting with <reportdata has been read, so later such lines
	 * leave the build details unchanged.
	 */
	private int reportDataRetrievedFlag = 0;
	/**
	 * Build details taken from that reportdata line; they stay empty if the line is absent, and
	 * they appear on the summary sheet.
	 */
	private String buildDate = "";
	private String release = "";
	private String version = "";
	/**
	 * Holds the text attribute of the last packages line seen and is stored as the stream of every
	 * test case that follows, until the next packages line.
	 */
	private String stream = "";
	/**
	 * Static because main sets it from the arguments and generateXLSReportSheet reads it when
	 * building each hyperlink address.
	 */
	private static String buildNo = "";
	
	private static String jobName = "";
	
	/**
	 * Each style is created once per workbook by its set method and shared by every cell that uses
	 * it.
	 */
	private XSSFCellStyle headingStyle;
	private XSSFCellStyle bodyStyle;
	private XSSFCellStyle hyperlinkStyle;
	private XSSFCellStyle statStyle;
	
	/**
	 * Accepts 3 arguments from command line:
	 * 
	 * 1. Build No: digits only, used as a suffix for the output file and in the test urls
	 * 2. Job Name: used to create urls to Jenkins artifacts
	 * 3. The path of the results XML file
	 * @throws InvalidCommandLineCountException if not exactly 3 arguments are given
	 */
	public static void main(String[] args) throws InvalidCommandLineCountException {
				
		if(args.length != 3){
			throw new InvalidCommandLineCountException("Only 3 command line arguments expected");
		}
		
		buildNo = args[0];
		jobName = args[1];
		String inputFile = args[2];
		
		// Possessive one-or-more digits, and matches() needs the whole string, so an empty value
		// or a signed one such as -5 is rejected.
		Pattern p = Pattern.compile("\\d++");
        Matcher m = p.matcher(buildNo);
        if(!m.matches()){
            /** if the build number isn't an integer at this point there is no point in continuing **/
            throw new IllegalArgumentException("The supplied argument is not a valid Jenkins Build Number.");
        }
		
		System.out.println("Programme Arguments: BuildNo: "+buildNo+" Job Name: "
				+ ""+jobName+" Results File Path: "+inputFile);
		
		// Resets the four maps and seeds their heading rows; processFile adds to them, so this
		// must come first.
		init();
		XMLToExcelParser parser = new XMLToExcelParser();
		
		try {
			// The instance is passed in because processFile calls openFile on the given parser.
			parser.processFile(parser, inputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing or unreadable results file ends the run with status 1 before any workbook
			// is built.
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		XSSFWorkbook wb = new XSSFWorkbook();

		/* set up the default styles to be used for each sheet **/
		parser.setHeadingStyle(wb);
		parser.setBodyStyle(wb);
		parser.setHyperlinkStyle(wb);
		parser.setStatStyle(wb);

		/** each sheet gets an autofilter on its heading row **/
		XSSFSheet failuresSheet = parser.generateXLSReportSheet(wb,"New Failures",regressionMap);
		// Headings sit on sheet row index 1, shown as row 2, because generateXLSReportSheet starts
		// writing at row 1. E spans the five columns of these maps and F the six of the maps that
		// also hold defect info.
		failuresSheet.setAutoFilter(CellRangeAddress.valueOf("A2:E2"));
		XSSFSheet defectsSheet = parser.generateXLSReportSheet(wb,"Defects",defectMap);
		defectsSheet.setAutoFilter(CellRangeAddress.valueOf("A2:F2"));
		XSSFSheet passesSheet = parser.generateXLSReportSheet(wb,"Passing Tests",passMap);
		passesSheet.setAutoFilter(CellRangeAddress.valueOf("A2:E2"));
		XSSFSheet fixesSheet = parser.generateXLSReportSheet(wb,"Fixed Tests",fixedTestsMap);
		fixesSheet.setAutoFilter(CellRangeAddress.valueOf("A2:F2"));
		
		// Created last, so the summary is the fifth sheet, after the four result sheets.
		parser.createTestSummarySheet(wb, buildNo);
		
		// Written to the working directory; for build 42 the file name ends in _Build 42.xlsx.
		try (FileOutputStream out = new FileOutputStream(new File(String.format("TestNG Regression Test Report_Build %s.xlsx",buildNo)))) {
			wb.write(out);
			out.close();
			System.out.println("TestNG Regression Report.xlsx written successfully on disk.");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

	}
	
	/**
	 * Scans the file one line at a time rather than parsing XML, so each attribute must sit on the
	 * same line as its tag. Test case fields and output build up across lines and are handed to
	 * processData when a closing testcases tag appears.
	 */
	private void processFile(XMLToExcelParser parser, String filePath) throws FileNotFoundException, IOException{
		
		String line = "";
		String testID = "";
		String testName = "";
		String testStatus = "";
		// Has three %s slots, later filled with job name, build number and test ID in
		// generateXLSReportSheet; it is stored unformatted in the URL column.
		String reportURL = "http://build-server.example:8080/job/%s/%s/"
				+ "artifact/EllipseRegressionTests/report.html#?id=%s&dev=1";
		StringBuilder builder = new StringBuilder();
		Matcher m = null;
	
		BufferedReader buf = parser.openFile(filePath);
		
		while ((line = buf.readLine()) != null) {
			if(reportDataRetrievedFlag == 0){
				// Pattern.matches needs the whole line to match, so this tag must begin the line
				// with no leading whitespace.
				if(Pattern.matches("<reportdata.*", line)){
					reportDataRetrievedFlag = 1;
					// The greedy leading .* backtracks from the end of the line, so each of these
					// patterns captures the last such attribute on the line.
					m = Pattern.compile(".*builddate=\"(.*?)\".*").matcher(line);
		            if (m.matches()) {
		                buildDate = m.group(1);
		            }
		            m = Pattern.compile(".*release=\"(.*?)\".*").matcher(line);
		            if (m.matches()) {
		                release = m.group(1);
		            }
		            m = Pattern.compile(".*version=\"(.*?)\".*").matcher(line);
		            if (m.matches()) {
		                version = m.group(1);
		            }
				}
			}
			// Unlike the reportdata check, a packages tag may appear anywhere on the line, and
			// each one replaces the stream.
			if(Pattern.matches(".*<packages.*", line)){
				m = Pattern.compile(".*text=\"(.*?)\".*").matcher(line);
	            if (m.matches()) {
	                stream = m.group(1);
	            }
			}
			// ID, name and status are not reset between test cases, so an attribute missing from a
			// testcases line keeps the previous test's value.
			if(Pattern.matches(".*<testcases.*", line)){
                m = Pattern.compile(".*id=\"(.*?)\".*").matcher(line);
                if (m.matches()) {
                    testID = m.group(1);
                }
                m = Pattern.compile(".*text=\"(.*?)\".*").matcher(line);
                if (m.matches()) {
                    testName = m.group(1);
                }
                m = Pattern.compile(".*status=\"(.*?)\".*").matcher(line);
                if (m.matches()) {
                    // Only a status of exactly 0 counts as a failure; 1, 2 or any other value
                    // becomes PASS.
                    testStatus = m.group(1).equals("0") ? "FAIL" : "PASS";
                }
            }
			// Checked on every line, not only inside a test case. .+? skips empty out attributes,
			// and each non-empty one is cleaned and appended with a trailing space.
			m = Pattern.compile(".*out=\"(.+?)\".*").matcher(line);
            if (m.matches()) {
                builder.append(formatOutput(m.group(1))).append(" ");
            }
			if (Pattern.matches(".*</testcases>.*", line)) {
				// The trimmed output decides the target map: empty output means the test has no
				// defect info.
				processData(testID, testName, testStatus, builder.toString().trim(), reportURL, stream);
				// A fresh builder stops this test's output from leaking into the next one.
				builder = new StringBuilder();
			}
		}	
		buf.close();
	}
	
	/**
	 * The output contains two digit character references (e.g. &#20;) which have to be removed,
	 * as well as "br" tokens and blank pieces.
	 * 
	 * Example output:
	 * 
	 * &#20;Status = &#62;PASSED
	 */
	private String formatOutput(String input){
		// "&#20;Status = &#62;PASSED" splits into "", "Status =", "PASSED" and becomes "Status =
		// PASSED ". Only references with exactly two digits are split on.
		String[] tokens = input.split("&#\\d\\d;");
		StringBuilder formattedOutput = new StringBuilder();
		
		for(String s : tokens){
			s = s.trim();
			if("br".equals(s) || "".equals(s)){
				continue;
			}
			// Each kept piece is trimmed and followed by one space, so any non-empty result ends
			// with a space.
			formattedOutput.append(s).append(" ");
		}
		return formattedOutput.toString();
	}
	
	/**
	 * Passing with output goes to fixed tests, passing without output to passes, failing with
	 * output to defects, and failing without output to new failures. Rows with output have six
	 * columns with the stream at index 5; the others have five, with the stream at index 4. Column
	 * 3 always holds the URL template.
	 */
	private void processData(String testID, String testName, String testStatus, String defectInfo, String url, String strm){
		
		if("PASS".equals(testStatus)){
			if(!"".equals(defectInfo)){
				fixedTestsMap.put(testID, new String[]{testID,testName.trim(),testStatus,url,defectInfo,strm});
			}else{
				passMap.put(testID, new String[]{testID,testName.trim(),testStatus,url,strm});
			}
		}else{
			if(!"".equals(defectInfo)){
				defectMap.put(testID, new String[]{testID,testName.trim(),testStatus,url,defectInfo,strm});
			}else{
				regressionMap.put(testID,new String[]{testID,testName.trim(),testStatus,url,strm});
			}
		}
	}
	
	private BufferedReader openFile(String inputFile) throws FileNotFoundException{
		return new BufferedReader(new FileReader(inputFile));
	}
	
	
	/**
	 * Builds build details in rows 1 to 4, then a table in rows 6 to 10. The table has per-stream
	 * counts from processSummaryResults and a total row taken from map sizes.
	 */
	private void createTestSummarySheet(XSSFWorkbook wb, String buildNo){
		
		int rowNum = 0;
		int i = 0;
		int colNum = 0;
		
		// Each map holds one heading row from init, hence the -1; a map with the heading and 3
		// tests gives 3.
		Integer totalDefects = -1 + defectMap.keySet().size();
		Integer totalTestsPassed = -1 + passMap.keySet().size();
		Integer totalRegressionFailures = -1 + regressionMap.keySet().size();
		Integer totalFixesMade = -1 + fixedTestsMap.keySet().size();
		// The -4 removes the four heading rows at once.
		Integer grandTotal = -4 + defectMap.keySet().size() 
				+ regressionMap.keySet().size() + passMap.keySet().size() + fixedTestsMap.keySet().size();
		
		XSSFSheet sheet = wb.createSheet("Test Summary");
		
		String[][] data = new String[][]{ 
					{"Build Date:",buildDate},
					{"Build No:",buildNo},
					{"Release:",release},
					{"Version:",version}};
		
		Row row;
		Cell cell;
		
		i = 0;
		/** the 4 rows of build details are written to rows 1 to 4 **/
		for(rowNum = 1; rowNum < data.length + 1; rowNum++){
			row = sheet.createRow(rowNum);
			for(colNum = 0; colNum < 2; colNum++){
				cell = row.createCell(colNum);
				cell.setCellValue(data[i][colNum]);
				if(colNum == 0){
					cell.setCellStyle(this.getStatStyle());
				}else{
					cell.setCellStyle(this.getBodyStyle());
				}
			}
			i++;
		}
		
		// The index is the stream column: 4 for the five-column maps, 5 for the maps with defect
		// info.
		Integer[] passes = processSummaryResults(passMap,4);
		Integer[] defects = processSummaryResults(defectMap,5);
		Integer[] failures = processSummaryResults(regressionMap,4);
		Integer[] fixed = processSummaryResults(fixedTestsMap,5);

		// Each stream total adds its four category counts. Tests whose stream is none of the three
		// counted names appear only in the Total row, which uses map sizes.
		Integer totalForFinance = sumAll(
				passes[0],defects[0],failures[0],fixed[0]);
		Integer totalForMaintenance = sumAll(
				passes[1],defects[1],failures[1],fixed[1]);
		Integer totalForMaterials = sumAll(
				passes[2],defects[2],failures[2],fixed[2]);
		
		// The keys only fix row order: TreeMap sorts Alpha, Beta, Ceta, Delta, Epsilon
		// alphabetically, so the heading row comes first and Total last.
		TreeMap<String, Object[]> dataMap = new TreeMap<String, Object[]>();
		dataMap.put("Alpha", new String[]{"Stream","Total Pass","Total Fail","Total New Failures",
				"Total New Fixed","Total Tests"});
		// Counts arrive as finance, maintenance, material, the order processSummaryResults returns
		// them.
		dataMap.put("Beta", new Object[]{"Finance",
				passes[0],defects[0],failures[0],fixed[0],totalForFinance});
		dataMap.put("Ceta", new Object[]{"Maintenance",
				passes[1],defects[1],failures[1],fixed[1],totalForMaintenance});
		dataMap.put("Delta",new Object[]{"Materials",
				passes[2],defects[2],failures[2],fixed[2],totalForMaterials});
		dataMap.put("Epsilon", new Object[]{"Total",
				totalTestsPassed,totalDefects,totalRegressionFailures,totalFixesMade,grandTotal});

		
		// The table starts at index 6, leaving row 5 blank under the build details; index 6 shows
		// as row 7, matching the A7:F7 filter below.
		int masterHeadingRow = 6;
		// Six, the length of the heading row.
		int numCols =  dataMap.get(dataMap.firstKey()).length;
		
		for (Map.Entry<String, Object[]> entry : dataMap.entrySet()) {
			rowNum = masterHeadingRow++;
			row = sheet.createRow(rowNum);
			Object[] objArr = entry.getValue();
			int cellnum = 0;
			for (Object obj : objArr) {
				cell = row.createCell(cellnum++);
				if (obj instanceof String) {
					cell.setCellValue((String) obj);
				} else {
					// Every non-String value in these rows is an Integer count.
					cell.setCellValue((Integer) obj);
				}
				cell.setCellStyle(this.getBodyStyle());
			}
		}

		// Restyles the heading row, which the loop above gave the body style.
		row = sheet.getRow(6);
		for(i = 0; i < numCols; i++){
			row.getCell(i).setCellStyle(this.getHeadingStyle()); 
		}

		this.autoSizeSheetColumns(sheet,numCols);
          
        /** autofilter on the summary table's heading row **/
        sheet.setAutoFilter(CellRangeAddress.valueOf("A7:F7"));
	}
	
	/**
	 * Adds the values with auto-unboxing; with no arguments it returns 0.
	 */
	private Integer sumAll(Integer... numbers){
		
		Integer sum = 0;
		for(Integer i : numbers){ sum += i; }
		return sum;
		
	}
	
	/**
	 * Counts rows per stream by reading the given column of every row, the heading row included.
	 * The heading holds Stream there, which matches none of the names, so it adds nothing.
	 */
	private Integer[] processSummaryResults(TreeMap<String,String[]> map, int index){
	
		Iterator<String> itr = map.keySet().iterator();
		
		String element = "";
		Integer countFinance = 0;
		Integer countMaterial = 0;
		Integer countMaintenance = 0;
		
		while(itr.hasNext()){
			try{
				
				element = map.get(itr.next())[index];
				
			}catch(ClassCastException e){
				
				e.printStackTrace();
			}
			// Exact, case-sensitive comparison; any other stream value is not counted.
			if("Finance".equals(element)){
				countFinance++;
			}else if("Material".equals(element)){
				countMaterial++;
			}else if("Maintenance".equals(element)){
				countMaintenance++;
			}
		}
		return new Integer[]{countFinance,countMaintenance,countMaterial};
	}
	
	/**
	 * Writes one row per map entry from row index 1, heading first because its empty key sorts
	 * first. It then turns each data row's URL template into a hyperlink labelled URL and returns
	 * the sheet so main can add an autofilter.
	 */
	private XSSFSheet generateXLSReportSheet(XSSFWorkbook wb, String sheetName, 
			TreeMap<String,String[]> map){
		
		int rowNum = 0;
		int numCols = 0;
		XSSFRow row;
		Cell cell;
		
		XSSFCreationHelper helper = wb.getCreationHelper();
		XSSFHyperlink link = helper.createHyperlink(Hyperlink.LINK_URL);
	        
		// Index of the last heading column: 4 or 5.
		numCols =  map.get(map.firstKey()).length - 1;
		
		XSSFSheet sheet = wb.createSheet(sheetName);
		
		rowNum = 1;
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			row = sheet.createRow(rowNum++);
			String[] objArr = entry.getValue();
			int cellnum = 0;
			for (String obj : objArr) {
				cell = row.createCell(cellnum++);
				// Every cell gets the body style first; the heading and URL cells are restyled
				// afterwards.
				cell.setCellStyle(this.getBodyStyle());
				cell.setCellValue(obj);
				
			}
		}
		
		row = sheet.getRow(1);
		
		for(int i = 0; i < numCols+1; i++){
			row.getCell(i).setCellStyle(this.getHeadingStyle());
		}

		int rowLocation = 2;/** row 1 holds the headings, data starts at row 2 **/
		if(map.size() != 1){
			// With n entries there are n-1 data rows, at indices 2 to n; for a map of 4 entries,
			// rows 2, 3 and 4 get links.
			for(int i = rowLocation; i < map.size() + 1; i++){

				row = sheet.getRow(i);
				XSSFCell urlCell = row.getCell(3);
				XSSFCell testCaseID = row.getCell(0);
				link = helper.createHyperlink(Hyperlink.LINK_URL);
				// The template's three %s slots receive job name, build number and the test ID
				// from column 0. The cell text is then replaced with URL, so the template must be
				// read before that.
				link.setAddress(String.format(urlCell.getStringCellValue(),jobName,buildNo,testCaseID.getStringCellValue()));
				urlCell.setCellStyle(this.getHyperlinkStyle());
				urlCell.setHyperlink(link);
				urlCell.setCellValue("URL");
			}
		}

		// numCols is one less than the column count, so +1 sizes every column.
		autoSizeSheetColumns(sheet,numCols + 1);
		return sheet;
	}
	
	/**
	 * Sizes columns 0 to numCols-1 to fit their content; callers run it after all values are
	 * written so the widths reflect them.
	 */
	private void autoSizeSheetColumns(XSSFSheet sheet, int numCols){
		
		for(int i = 0; i < numCols; i++){
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Replaces the four maps with new ones holding only the heading row under the empty key. Each
	 * heading's length sets its sheet's column count and how many heading cells are styled.
	 */
	private static void init(){

		defectMap = new TreeMap<String,String[]>();
		defectMap.put("", new String[]{"Test ID", "Test Name", "Status", "Test URL", "Defect Info", "Stream"});

		passMap = new TreeMap<String,String[]>();
		passMap.put("", new String[]{"Test ID", "Test Name", "Status", "Test URL", "Stream"});

		fixedTestsMap = new TreeMap<String,String[]>();
		fixedTestsMap.put("", new String[]{"Test ID", "Test Name", "Status", "Test URL", "Defect Info", "Stream"});
		
		regressionMap = new TreeMap<String,String[]>();
		regressionMap.put("",new String[]{"Test ID", "Test Name", "Status", "Test URL", "Stream"});


	}
	
	/**
	 * Large font on a solid light blue fill. Each set method creates a new style and font in the
	 * given workbook, so it must run on the workbook that receives the cells.
	 */
	private void setHeadingStyle(XSSFWorkbook wb){
		
		headingStyle = wb.createCellStyle();
		XSSFFont defaultFont = wb.createFont();
        defaultFont.setFontHeightInPoints((short)16);
        defaultFont.setFontName("Arial Black");
        headingStyle.setFont(defaultFont);
        headingStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        headingStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		
	}
	
	/**
	 * 12-point Arial, given to every cell before any restyling.
	 */
	private void setBodyStyle(XSSFWorkbook wb){
		
		bodyStyle = wb.createCellStyle();
		XSSFFont defaultFont = wb.createFont();
        defaultFont.setFontHeightInPoints((short)12);
        defaultFont.setFontName("Arial"); 
        bodyStyle.setFont(defaultFont);
	}
	
	/**
	 * Underlined blue 12-point Arial for the URL cells.
	 */
	private void setHyperlinkStyle(XSSFWorkbook wb){
		
		hyperlinkStyle = wb.createCellStyle();
		
		XSSFFont defaultFont = wb.createFont();
        defaultFont.setFontHeightInPoints((short)12);
        defaultFont.setFontName("Arial"); 
        defaultFont.setUnderline(XSSFFont.U_SINGLE);
        defaultFont.setColor(IndexedColors.BLUE.getIndex());
        hyperlinkStyle.setFont(defaultFont);
	}

	/**
	 * Bold 12-point Arial for the label column of the build details.
	 */
	private void setStatStyle(XSSFWorkbook wb){
		
		statStyle = wb.createCellStyle();
		
		XSSFFont defaultFont = wb.createFont();
        defaultFont.setFontHeightInPoints((short)12);
        defaultFont.setFontName("Arial"); 
        defaultFont.setBold(true);
        statStyle.setFont(defaultFont);
	}
	/**
	 * These getters return the fields the set methods fill, so they hold styles only after those
	 * methods have run.
	 */
	private XSSFCellStyle getHeadingStyle(){ return headingStyle; }
	
	private XSSFCellStyle getBodyStyle(){ return bodyStyle; }
	
	private XSSFCellStyle getHyperlinkStyle(){ return hyperlinkStyle; }
	
	private XSSFCellStyle getStatStyle(){ return statStyle; }
	
}
