package parser;

import static org.junit.Assert.assertEquals;

import exceptions.InvalidCommandLineCountException;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/**
 * Starts XMLToExcelParser.main on the sample results file, as the program is run, and reads back
 * the workbook it writes.
 */
public class XMLToExcelParserTest {

	private static final String SAMPLE = "src/test/resources/sample-results.xml";
	private static final File REPORT = new File("TestNG Regression Test Report_Build 42.xlsx");

	@After
	public void removeReport(){
		REPORT.delete();
	}

	@Test
	public void writesTheFourReportSheets() throws Exception {
		XSSFWorkbook wb = runReport();
		String five = "Test ID|Test Name|Status|Test URL|Stream|";
		String six = "Test ID|Test Name|Status|Test URL|Defect Info|Stream|";
		// a test ID that starts with a digit still comes below the headings
		assertSheet(wb, "New Failures", "A2:E2", five,
				"1001|Work order lists|FAIL|URL|Maintenance|", "mnt-02|Work order prints|FAIL|URL|Maintenance|");
		// the output is gathered from a later line, its &#NN; references and "br" dropped
		assertSheet(wb, "Defects", "A2:F2", six,
				"mnt-01|Work order closes|FAIL|URL|Status = FAILED Defect WO-12|Maintenance|");
		// an empty out="" is no output, the name is trimmed and any status but "0" is a pass
		assertSheet(wb, "Passing Tests", "A2:E2", five,
				"fin-01|Ledger opens|PASS|URL|Finance|", "mat-01|Stock counts|PASS|URL|Material|");
		assertSheet(wb, "Fixed Tests", "A2:F2", six, "fin-02|Ledger posts|PASS|URL|Status = PASSED|Finance|");
		assertEquals("http://build-server.example:8080/job/MyJob/42/artifact/EllipseRegressionTests/report.html#?id=mnt-01&dev=1",
				wb.getSheet("Defects").getRow(2).getCell(3).getHyperlink().getAddress());
	}

	@Test
	public void writesTheTestSummary() throws Exception {
		XSSFSheet sheet = runReport().getSheet("Test Summary");
		String[] expected = {"Build Date:|2026-12-01 06:30|", "Build No:|42|", "Release:|R5|", "Version:|5.2.1|", null,
				"Stream|Total Pass|Total Fail|Total New Failures|Total New Fixed|Total Tests|",
				"Finance|1|0|0|1|2|", "Maintenance|0|1|2|0|3|", "Materials|1|0|0|0|1|", "Total|2|1|2|1|6|"};
		for(int i = 0; i < expected.length; i++){
			if(expected[i] != null){
				assertEquals(expected[i], rowText(sheet, i + 1));
			}
		}
	}

	@Test(expected = InvalidCommandLineCountException.class)
	public void refusesTwoArguments() throws Exception {
		XMLToExcelParser.main(new String[]{"42", "MyJob"});
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesABuildNumberThatIsNotAllDigits() throws Exception {
		XMLToExcelParser.main(new String[]{"12a", "MyJob", SAMPLE});
	}

	private XSSFWorkbook runReport() throws Exception {
		XMLToExcelParser.main(new String[]{"42", "MyJob", SAMPLE});
		try(FileInputStream in = new FileInputStream(REPORT)){
			return new XSSFWorkbook(in);
		}
	}

	/** checks the filter and every row from Excel row 2 on, headings first **/
	private void assertSheet(XSSFWorkbook wb, String name, String filter, String... rows){
		XSSFSheet sheet = wb.getSheet(name);
		assertEquals(filter, sheet.getCTWorksheet().getAutoFilter().getRef());
		assertEquals(rows.length, sheet.getLastRowNum());
		for(int i = 0; i < rows.length; i++){
			assertEquals(rows[i], rowText(sheet, i + 1));
		}
	}

	private String rowText(XSSFSheet sheet, int rowNum){
		StringBuilder text = new StringBuilder();
		for(Cell cell : sheet.getRow(rowNum)){
			text.append(new DataFormatter().formatCellValue(cell)).append("|");
		}
		return text.toString();
	}
}
