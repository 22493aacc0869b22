package com.symerex.common.utils;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class requires the jsoup library.
 * It parses the help.html that has all the links and resource files that
 * need to be saved to the sdcard for the help screens to work.
 */
public class SoupHelpParser {

	/**
	 * Call this method to parse the html help file. Feel free to run this as Async Task.
	 *
	 * @param host URL for where the html is located
	 * @param FilePath path for file name that needs to be parsed (ex help.html)
	 * @param FolderName file path where files should be saved
	 * @throws java.io.IOException
	 */
	public static void parseHelpHtml(String host, String FilePath, String FolderName) throws IOException {

		//Connect with jsoup
		Document doc = Jsoup.connect(host + "/" + FilePath).get();
		//Parse for images and js files using jsoup
		Elements img = doc.select("img");
		Elements js = doc.select("script");

		//File saved to sdcard
		FileUtils.saveFile(host + "/" + FilePath, FilePath, FolderName);

		//Loops through the different images elements
		for (Element image : img) {
			String src = image.attr("src");
			//save images
			if (isInsideFolder(FolderName, src)) {
				FileUtils.saveFile(host + "/" + src, src, FolderName);
			}
			//save "on" images based on the "off" images found
			String onSrc = src.replace("_off","_on");
			if (isInsideFolder(FolderName, onSrc)) {
				FileUtils.saveFile(host + "/" + onSrc, onSrc, FolderName);
			}
		}
		for (int j = 0; j < js.size(); j++) {
			Element script = js.get(j);
			String fileName = script.attr("src");
			//Javascript saved
			if (isInsideFolder(FolderName, fileName)) {
				FileUtils.saveFile(host + "/" + fileName, fileName, FolderName);
			}
		}

	}

	private static boolean isInsideFolder(String folderName, String fileName) throws IOException {
		File base = new File(folderName == null ? "" : folderName).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return target.getPath().startsWith(base.getPath().endsWith(File.separator)
				? base.getPath() : base.getPath() + File.separator);
	}
}
