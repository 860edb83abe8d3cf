/*
 * Tests CreatePropertyFile end to end. Each test first gets a fresh folder from setUp, which holds
 * a three-sheet Master_Excel.xlsx, and user.dir points at that folder. The test then runs main and
 * reads back the property, bat and config files written under that folder. The tests expect every
 * generated path to resolve against user.dir.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program on a small workbook written under a temporary folder that is set as user.dir.
 */
public class CreatePropertyFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the original user.dir so that tearDown can put it back.
	 */
	private String userDir;
	private File dir;

	@Before
	public void setUp() throws Exception {
		userDir = System.getProperty("user.dir");
		dir = tmp.getRoot();
		new File(dir, "Framework_Inputs/Master_Workbook").mkdirs();
		new File(dir, "Framework_Inputs/Property_File/Archive").mkdirs();
		new File(dir, "Configuration").mkdirs();
		// Points user.dir at the temporary root, since main is expected to resolve all of its
		// paths from it; the three directories above already exist before the run.
		System.setProperty("user.dir", dir.getPath());

		XSSFWorkbook wb = new XSSFWorkbook();
		// Only rows whose Run is Yes should produce output, so Admin is excluded. The Search row
		// and the stage 11 row have no Remote Hosts cell at all, while Login uses Nil.
		sheet(wb, "Control",
				new Object[] { "Test Plan", "Property", "Stage", "Run", "Remote Hosts" },
				new Object[] { "C:/plans/Login.jmx", "Load 50 %", 1, "Yes", "Nil" },
				new Object[] { "C:/plans/Search.jmx", "Load 20 %", 2, "Yes" },
				new Object[] { "C:/plans/Buy.v2.jmx", "Peak", 2, "Yes", "node1,node2" },
				new Object[] { "C:/plans/Admin.jmx", "Soak", 1, "No", "Nil" },
				new Object[] { "C:/plans/Login.jmx", "Load 5", 11, "Yes" });
		// A row may run past the header: "Ramp", 10 is a second key and value pair, and the tests
		// expect both pairs in Login's file.
		sheet(wb, "Transaction Properties",
				new Object[] { "Script", "Transaction", "Property", "Key", "Value" },
				new Object[] { "Login", "Login", "Load 50 %", "Users", 50, "Ramp", 10 },
				new Object[] { "Search", "Search", "Load 20 %", "Users", 20 });
		// JmeterBinFolderPath belongs to Jmeter Properties and is expected in every file. Each
		// Duration is expected only in the file whose Property matches its Belongs To.
		sheet(wb, "Global Properties",
				new Object[] { "Key", "Belongs To", "Value" },
				new Object[] { "JmeterBinFolderPath", "Jmeter Properties", "C:/jmeter/bin" },
				new Object[] { "Duration", "Load 50 %", 600 },
				new Object[] { "Duration", "Peak", 300 });
		try (OutputStream out = new FileOutputStream(file("Framework_Inputs/Master_Workbook/Master_Excel.xlsx"))) {
			wb.write(out);
		}
		wb.close();
	}

	@After
	public void tearDown() {
		// Restores the JVM-wide property so that later tests do not resolve paths under a deleted
		// temporary folder.
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Writes rows from index 0, so row 0 is the header. Integer values become numeric cells and
	 * every other value is cast to String, so any other type throws ClassCastException.
	 */
	private static void sheet(XSSFWorkbook wb, String name, Object[]... rows) {
		Sheet sh = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sh.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof Integer) {
					row.createCell(c).setCellValue((Integer) rows[r][c]);
				} else {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
	}

	private File file(String path) {
		return new File(dir, path);
	}

	private String[] lines(String path) throws Exception {
		// readAllLines drops the final line terminator but keeps blank lines as empty strings.
		return Files.readAllLines(file(path).toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	@Test
	public void writesPropertyFileOfEachSelectedRow() throws Exception {
		CreatePropertyFile.main(new String[0]);

		// For "Load 50 %", the file name loses its spaces and percent sign and becomes
		// Login_Load50. Scenario_Stage keeps the raw text, and numeric 50 is expected as "50", not
		// "50.0".
		assertArrayEquals(new String[] { "Scenario_Stage = Login_Load 50 %", "Users = 50", "Ramp = 10",
				"JmeterBinFolderPath = C:/jmeter/bin", "Duration = 600" },
				lines("Framework_Inputs/Property_File/Login_Load50.properties"));
		assertArrayEquals(new String[] { "Scenario_Stage = Buy.v2_Peak", "JmeterBinFolderPath = C:/jmeter/bin",
				"Duration = 300" }, lines("Framework_Inputs/Property_File/Buy.v2_Peak.properties"));
		// The stage 11 row has no transaction properties and no matching Duration, so only the
		// global bin path is expected.
		assertArrayEquals(new String[] { "Scenario_Stage = Login_Load 5", "JmeterBinFolderPath = C:/jmeter/bin" },
				lines("Framework_Inputs/Property_File/Login_Load5.properties"));
		assertFalse(file("Framework_Inputs/Property_File/Admin_Soak.properties").exists());
	}

	@Test
	public void writesBatFileOfEachSelectedRowUnderItsStage() throws Exception {
		CreatePropertyFile.main(new String[0]);

		String properties = dir + "/Framework_Inputs/Property_File/";
		String jtl = dir + "/Framework_Outputs/Logs/Jmeter/JTL_Log/";
		assertArrayEquals(new String[] { "@ECHO OFF ", "set PropertyFilePath=" + properties + "Login_Load50.properties",
				"cd C:/jmeter/bin", "jmeter -q %PropertyFilePath% -n -t C:/plans/Login.jmx -l " + jtl + "JTL_Login.jtl" },
				lines("Framework_Inputs/Bat_File/1/Login_Load50.bat"));
		assertEquals("jmeter -q %PropertyFilePath% -n -t C:/plans/Search.jmx -l " + jtl + "JTL_Search.jtl",
				lines("Framework_Inputs/Bat_File/2/Search_Load20.bat")[3]);
		// Only Buy.v2 has a real Remote Hosts value, so only its line carries -R. The Nil host for
		// Login and the missing cell for Search both omit it.
		assertEquals("jmeter -q %PropertyFilePath% -n -t C:/plans/Buy.v2.jmx -R node1,node2 -l " + jtl + "JTL_Buy.v2.jtl",
				lines("Framework_Inputs/Bat_File/2/Buy.v2_Peak.bat")[3]);
		assertFalse(file("Framework_Inputs/Bat_File/1/Admin_Soak.bat").exists());
		assertTrue(new File(jtl).isDirectory());
	}

	@Test
	public void appendsScenarioEntriesOfEachStageToConfig() throws Exception {
		Files.write(file("Configuration/Config.properties").toPath(), "Existing = 1\n".getBytes(StandardCharsets.UTF_8));

		CreatePropertyFile.main(new String[0]);

		// The first line, Existing = 1, is expected to be kept. Stage 2 joins both of its selected
		// scenarios, and Stage11 follows Stage2.
		assertArrayEquals(new String[] { "Existing = 1", "",
				"ScenarioNameList = Scenario_Stage1, Scenario_Stage2, Scenario_Stage11", "Scenario_Stage1 = Login_Load 50 %",
				"Scenario_Stage2 = Search_Load 20 %, Buy.v2_Peak", "Scenario_Stage11 = Login_Load 5" },
				lines("Configuration/Config.properties"));
	}

	@Test
	public void clearsTheLastRunButKeepsTheArchive() throws Exception {
		List<String> old = Arrays.asList("Framework_Inputs/Property_File/Old_Load.properties",
				"Framework_Inputs/Bat_File/9/Old_Load.bat", "Framework_Inputs/JTL/JTL_Old.jtl");
		for (String path : old) {
			file(path).getParentFile().mkdirs();
			file(path).createNewFile();
		}
		file("Framework_Inputs/Property_File/Archive/Old_Load_1.properties").createNewFile();

		CreatePropertyFile.main(new String[0]);

		assertFalse(file(old.get(0)).exists());
		// The whole Bat_File/9 stage folder should go, not just its file.
		assertFalse(file("Framework_Inputs/Bat_File/9").exists());
		assertFalse(file("Framework_Inputs/JTL").exists());
		assertTrue(file("Framework_Inputs/Property_File/Archive/Old_Load_1.properties").exists());
	}

	@Test
	public void copiesPropertyFileToArchive() throws Exception {
		CreatePropertyFile.main(new String[0]);
		// Set after main so that the archive name uses this fixed stamp.
		CreatePropertyFile.timeStamp = "20261217";

		CreatePropertyFile.copyPropertyToArchive("Load 50 %", "Login");

		// The archived copy must match the current property file line for line.
		assertArrayEquals(lines("Framework_Inputs/Property_File/Login_Load50.properties"),
				lines("Framework_Inputs/Property_File/Archive/Login_Load50_20261217.properties"));
	}
}
