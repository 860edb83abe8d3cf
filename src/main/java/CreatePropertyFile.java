/*
 * Reads the Master_Excel workbook and generates JMeter run inputs from it. For each row marked
 * "Yes" on the Control sheet it writes a .properties file named after the script and the property
 * name, filled from the Transaction Properties and Global Properties sheets. It also writes a
 * Windows batch file per row that runs JMeter non-GUI with that property file. Finally it appends
 * stage-to-scenario lists to Configuration/Config.properties. The static JmeterPath field carries
 * the JMeter bin folder from the property pass into the batch files, so batch files are written
 * only after the global rows are read.
 */
import com.codoid.products.exception.FilloException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CreatePropertyFile {

	public static String wlsFile;
	public static String timeStamp;
	public static String JmeterFolder;

	public static long timeout;
	public static String script1;
	public static String loadGenerationIP;
	public static List scriptDetails = new ArrayList();
	public static List SceneraioSetupArray = new ArrayList();
	public static String ExecutionScenario;
	public static List testPlan = new ArrayList();
	public static int WLSErrorNum;
	public static String RepoURL;
	public static String GitUserName;
	public static String GitPassword;
	public static String ScriptFolderPath;
	public static String WLSPath;
	public static String OperatingSystem;
	/**
	 * Assigned from the Global Properties row whose name contains JmeterBinFolderPath, then
	 * written into every batch file's cd line.
	 */
	public static String JmeterPath;
	public static String EmailBuildFailure;
	public static String EmailExecutionFailure;
	static String InfluxIP;
	static double Stage;
	static double MaxError;
	public static String IP;
	static double Duration;
	static double Port;

	/**
	 * Deletes children before the directory itself, because File.delete does not remove a
	 * directory that still has entries; a path that does not exist is ignored.
	 */
	public static void deleteBATFolderAvailable(File f) {
		if (!f.exists()) {
			return;
		}
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				deleteBATFolderAvailable(c);
			}
		}
		f.delete();

	}

	/**
	 * Only files ending in .properties are removed, so the Archive subfolder and any other files
	 * stay in place.
	 */
	public static void deletePPTYFiles() {
		File folder = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File");
		File[] listOfFiles = folder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			File file = listOfFiles[i];
			if (file.getName().endsWith(".properties")) {
				file.delete();
			}
		}
	}

	public static void createIfFolderNotAvailable(File folderName) {
		if (!folderName.exists()) {
			folderName.mkdirs();
		}
	}

	/**
	 * The name is normalized the same way as in CreateBat_PptyFile (percent signs and all
	 * whitespace removed), so "Load 50 %" resolves to the file Script_Load50.properties. The copy
	 * gets the static timeStamp as a suffix, so that field should be set before calling; copy
	 * errors are only printed.
	 */
	public static void copyPropertyToArchive(String propertyName, String scriptName) {
		propertyName = propertyName.replaceAll("[%]*", "");
		propertyName = propertyName.replaceAll("\\s", "");
		File propertyFile = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File/" + scriptName + "_" + propertyName+ ".properties");
		File archiveFile = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File/Archive/" + scriptName + "_" + propertyName + "_" + timeStamp + ".properties");
		try {
			FileUtils.copyFile(propertyFile, archiveFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void CreateBat_PptyFile() throws IOException {
		String str = null;
		ArrayList<String> propertyNames = new ArrayList<String>();
		ArrayList<String>uniquePropertyNames = new ArrayList<String>();
		ArrayList<String> scriptNames = new ArrayList<String>();
		ArrayList<String> uniqueScriptNames = new ArrayList<String>();
		ArrayList<String> mailArray = new ArrayList<String>();
		String XlFileName = "Master_Excel.xlsx";
		File file = new File(System.getProperty("user.dir") + "/Framework_Inputs/Master_Workbook/"+XlFileName);
		FileInputStream finput = new FileInputStream(file);

		XSSFWorkbook wb = new XSSFWorkbook(finput);
		String propFullPath = null;
		String propertyName;
		
			
		System.out.println("Fetching data from Master Workbook");	
			
		
			// Create an empty property file for every selected row of the Control sheet
			Sheet sh1 = wb.getSheet("Control");

			// getLastRowNum is zero-based, so adding one gives the row count; the loops start at 1
			// to skip the header row.
			int lastRow = sh1.getLastRowNum() + 1;

			for (int row1 = 1; row1 < lastRow; row1++) {

				Row row = sh1.getRow(row1);

				// Column 3 is the selection flag; any text containing "Yes" selects the row.
				String str1 = row.getCell(3).toString();

				if (str1.contains("Yes")) {

					// Column 0 holds the script path, reduced to its bare file name, e.g.
					// "C:/Scripts/Login.jmx" becomes "Login".
					String scriptName = FilenameUtils.removeExtension(Paths.get(row.getCell(0).getStringCellValue()).getFileName().toString());
					propertyName = row.getCell(1).toString();
					
					propertyNames.add(propertyName);
					scriptNames.add(scriptName);
					
					propertyName = propertyName.replaceAll("[%]*", "");
					propertyName = propertyName.replaceAll("\\s", "");

					File targetPropertyFile = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File/"+ scriptName + "_"+ propertyName + ".properties");
					// Opening and closing the writer creates an empty file, or truncates an
					// existing one. The next loop writes content only into files that exist.
					FileWriter fw2 = new FileWriter(targetPropertyFile);
					fw2.close();
				}
			}
			
			
			// Fill the property files with transaction and global properties
			for (int row1 = 1; row1 <= propertyNames.size(); row1++) {

				propertyName = propertyNames.get(row1 - 1).toString();
				String scriptName = scriptNames.get(row1 - 1).toString();

				String propFileName = propertyName.replaceAll("\\s", "");
				propFileName = propFileName.replaceAll("[%]*", "");

				File targetPropertyFile = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File/"+ scriptName + "_"+ propFileName + ".properties");
																																															
				if (targetPropertyFile.exists()) {
					
					
					FileWriter writObj = new FileWriter(targetPropertyFile);
					propFullPath = targetPropertyFile.getAbsolutePath();
					mailArray.add(propFullPath);
					
					// The first line uses the raw property name with spaces and percent signs,
					// matching the entry names ConfigurationSheet writes.
					writObj.write("Scenario_Stage = "+ scriptName+"_"+propertyName);
					writObj.write("\n");

					Sheet sh2 = wb.getSheet("Transaction Properties");

					int lastTransactionRow = sh2.getLastRowNum() + 1;

					for (int transactionRow = 1; transactionRow < lastTransactionRow; transactionRow++) {
						Row row = sh2.getRow(transactionRow);
						String str1 = row.getCell(2).getStringCellValue();
						String str2=row.getCell(0).getStringCellValue();
						// Both names must match exactly, so "Load 5" does not take the rows of "Load 50".
						if (str1.equals(propertyName)&& str2.equals(scriptName) ) {
							// From column 3 on, cells alternate key and value. Odd columns get " =
							// " and even columns a newline, so cells 3 "ThinkTime" and 4 "500"
							// become the line "ThinkTime = 500".
							for (int cn = 3; cn < row.getLastCellNum(); cn++) {
								if (cn % 2 == 0) {
									// Writing in properties file
									writObj.write(new DataFormatter().formatCellValue(row.getCell(cn)));
									writObj.write("\n");
								} else {
									// Writing in properties file
									writObj.write(new DataFormatter().formatCellValue(row.getCell(cn)));
									writObj.write(" = ");
								}
							}
						}
					}

					Sheet sh3 = wb.getSheet("Global Properties");

					int lastRow2 = sh3.getLastRowNum() + 1;

					Row row2;

					String subGlobalProperty;

					DataFormatter appFormatter = new DataFormatter(Locale.US);

					for (int i = 1; i < lastRow2; i++) {
						row2 = sh3.getRow(i);

						subGlobalProperty = row2.getCell(1).getStringCellValue();

						// Rows tagged "Jmeter Properties" go into every property file; rows whose
						// column 1 equals this property name go only into that file. A Locale.US
						// formatter keeps numbers in US format.
						if (subGlobalProperty.contains("Jmeter Properties")) {
							String appCellValue = appFormatter.formatCellValue(row2.getCell(0));
							String appCellValue2 = appFormatter.formatCellValue(row2.getCell(2));
							writObj.write(appCellValue + " = " + appCellValue2 + "\n");

							if (appCellValue.contains("JmeterBinFolderPath")) {
								JmeterPath = appCellValue2;
							}

						}

						if (subGlobalProperty.equals(propertyName)) {
							DataFormatter formatter3 = new DataFormatter(Locale.US);
							String str3 = formatter3.formatCellValue(row2.getCell(2));

							writObj.write(row2.getCell(0) + " = " + str3 + "\n");

						}

					}

					sh3.setColumnHidden(1, true);

					// Bat file creation for every selected row of the Control sheet
					Sheet sh5 = wb.getSheet("Control");

					int lastRow3 = sh5.getLastRowNum() + 1;

					Row row4;

					// The Control sheet is walked again for each property file, so the batch files
					// for all selected rows are rewritten on every pass. They use JmeterPath as
					// read from the global rows just above.
					for (int iter = 1; iter < lastRow3; iter++) {

						row4 = sh5.getRow(iter);

						str = row4.getCell(3).toString();

						if (str.contains("Yes")) {

							String scriptNameForLoop = FilenameUtils.removeExtension(Paths.get(row4.getCell(0).getStringCellValue()).getFileName().toString());
							String propNameForBatFile = row4.getCell(1).toString();
							propNameForBatFile = propNameForBatFile.replaceAll("[%]*", "");
							propNameForBatFile = propNameForBatFile.replaceAll("\\s", "");

							
							File propFileForBatFile = new File(System.getProperty("user.dir") + "/Framework_Inputs/Property_File/"+ scriptNameForLoop + "_"+ propNameForBatFile + ".properties");
							String propFullPathForBatFile = propFileForBatFile.getAbsolutePath();
							
							// The stage number is truncated to an int and names the batch
							// subfolder, e.g. stage 2.0 gives Bat_File/2.
							int batFileFolderName = (int) row4.getCell(2).getNumericCellValue();

							createIfFolderNotAvailable(new File(System.getProperty("user.dir")+ "/Framework_Outputs/Logs/Jmeter/JTL_Log"));
							
							createIfFolderNotAvailable(new File(System.getProperty("user.dir")	+ "/Framework_Inputs/Bat_File/" + batFileFolderName));

							// Creation of Bat file based on scenarios
							String remoteHosts = row4.getCell(4, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).toString();
							
							File scriptFile = new File(row4.getCell(0).toString());
							// The results path uses only the script name, so rows sharing a script
							// with different property names point at the same .jtl file.
							File jtlFolderExecution = new File(System.getProperty("user.dir")+ "/Framework_Outputs/Logs/Jmeter/JTL_Log/JTL_" + scriptNameForLoop +".jtl");

							String scriptExecution = System.getProperty("user.dir")+ "/Framework_Inputs/Bat_File/"+ batFileFolderName + "/"	+ scriptNameForLoop + "_"+ propNameForBatFile + ".bat";
							FileWriter fileWrite = new FileWriter(scriptExecution);

							
							
							if (!remoteHosts.isEmpty() && !remoteHosts.contains("Nil")) {
								fileWrite.write("@ECHO OFF \n");
								fileWrite.write("set PropertyFilePath="+propFullPathForBatFile+"\n");
								fileWrite.write("cd " + JmeterPath + "\n");
								// -q loads the property file, -n runs without the GUI, -t names
								// the test plan and -l names the results log.
								fileWrite.write("jmeter -q %PropertyFilePath%"	+ " -n " + "-t " + scriptFile + " -R " + remoteHosts + " -l " + jtlFolderExecution);
								fileWrite.close();
							} else {
								fileWrite.write("@ECHO OFF \n");
								fileWrite.write("set PropertyFilePath="+propFullPathForBatFile+"\n");
								fileWrite.write("cd " + JmeterPath + "\n");
								fileWrite.write("jmeter -q %PropertyFilePath%"	+ " -n " + "-t " + scriptFile + " -l "+ jtlFolderExecution);
								fileWrite.close();
							}

						}
					}

					writObj.close();
				}
			}
			wb.close();
			finput.close();
			System.out.println("Successfully created Property files and Bat files");

	}


	/**
	 * Keeps the first occurrence of each element, in original order, comparing with equals. The
	 * contains check makes it quadratic in list size.
	 */
	public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list) {

		ArrayList<T> newList = new ArrayList<T>();

		for (T element : list) {

			if (!newList.contains(element)) {

				newList.add(element);
			}
		}
		return newList;
	}

	public static void ConfigurationSheet() throws IOException {
		File file = new File(System.getProperty("user.dir") + "/Framework_Inputs/Master_Workbook/Master_Excel.xlsx");
		FileInputStream finput = new FileInputStream(file);
		Row row = null;
		XSSFWorkbook wb = new XSSFWorkbook(finput);
		String str = null;

		File f = new File(System.getProperty("user.dir") + "/Configuration/Config.properties");
		// The writer is opened in append mode, so each run adds new lines after the existing
		// content of Config.properties.
		FileWriter fw = new FileWriter(f, true);
		BufferedWriter bw = new BufferedWriter(fw);
		PrintWriter pw = new PrintWriter(bw);
		List<String> column1 = new ArrayList<String>();
		ArrayList<String> stages = new ArrayList<String>();
		ArrayList<String> liForSplit = new ArrayList<String>();
		List<String> uniqueStageEntries = new ArrayList<String>();
		
		// Get stage numbers of the selected rows
		Sheet sh1 = wb.getSheet("Control");

		int lastRow = sh1.getLastRowNum() + 1;

		for (int row1 = 1; row1 < lastRow; row1++) {

			row = sh1.getRow(row1);

			String str1 = row.getCell(3).toString();

			if (str1.contains("Yes")) {

				// A numeric stage cell reads as text like "2.0". The same text form is compared
				// later when grouping rows by stage.
				String stage = row.getCell(2).toString();

				stages.add(stage);
			}
		}

		List<String> uniqueStages = removeDuplicates(stages);

		int listSize = uniqueStages.size();

		pw.println();
		// Creation of Scenario name list
		pw.print("ScenarioNameList = ");
		for (int div = 0; div < listSize; div++) {
			if (div != 0) {
				pw.print(", ");
			}
			StringBuilder s = new StringBuilder().append("Scenario_Stage");
			// The regex strips a trailing decimal point and zeros: "Scenario_Stage2.0" becomes
			// "Scenario_Stage2", while "2.5" stays unchanged. With stages 1 and 2 the line is
			// "ScenarioNameList = Scenario_Stage1, Scenario_Stage2".
			pw.print(s.append(uniqueStages.get(div)).toString().replaceAll("\\.0*$", ""));
		}

		pw.println();

		Sheet sh4 = wb.getSheet("Control");
		lastRow = sh4.getLastRowNum() + 1;
		
		Row row2;

		int columnSize = uniqueStages.size();
		// Write the script/property entries of each stage
		for (int stageIndex = 0; stageIndex < columnSize; stageIndex++) {
			StringBuilder s = new StringBuilder().append("Scenario_Stage");
			pw.print(s.append(uniqueStages.get(stageIndex)).toString().replaceAll("\\.0*$", "") + " = ");
			// The list is reused for each stage and must be emptied, or entries from earlier
			// stages would be written again.
			liForSplit.clear();
			for (int row1 = 1; row1 < lastRow; row1++) {
				row2 = sh4.getRow(row1);
				if (row2.getCell(3).toString().contains("Yes")) {
					if (row2.getCell(2).toString().equals(uniqueStages.get(stageIndex))) {

						String str1 = row2.getCell(1).toString();

						String scriptPath = row2.getCell(0).getStringCellValue();
						
						String scriptName = FilenameUtils.removeExtension(Paths.get(scriptPath).getFileName().toString());
						
						// Entries use the raw property name, e.g. "Login_Load 50%", which equals
						// the Scenario_Stage value written at the top of that property file.
						String str3 = scriptName + "_" + str1;

						liForSplit.add(str3);
					}
				}
			}
			int column = 1;
			// Duplicate script/property pairs within a stage are written once, e.g.
			// "Scenario_Stage1 = Login_Load50, Search_Load50".
			uniqueStageEntries = removeDuplicates(liForSplit);
			column = uniqueStageEntries.size();
			for (int split = 0; split < column; split++) {
				if (split != 0) {
					pw.print(", ");
				}
				pw.print(uniqueStageEntries.get(split));

			}
			pw.println();
		}

		pw.flush();
		pw.close();
		bw.close();
		fw.close();
		wb.close();
		finput.close();
	}

	/**
	 * Clears old property files and the JTL and Bat_File folders first, so outputs of rows no
	 * longer selected do not remain. Then it writes property and batch files, then the
	 * configuration lists.
	 */
	public static void main(String[] args) throws IOException, FilloException {

		deletePPTYFiles();
		deleteBATFolderAvailable(new File(System.getProperty("user.dir") + "/Framework_Inputs/JTL"));
		deleteBATFolderAvailable(new File(System.getProperty("user.dir") + "/Framework_Inputs/Bat_File"));
		CreateBat_PptyFile();
		ConfigurationSheet();
	}
}
