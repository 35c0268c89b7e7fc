/*
 * Stores and returns program files kept in per-program folders under ./FactoryView/versionfile.
 * Both endpoints build the path from the programName segment plus a file name, and refuse any
 * result that isInside places outside that root. Upload overwrites a file with the same name, and
 * download reads the whole file into memory.
 */
package e3view.factoryview.main.file.controller;

import com.google.common.io.ByteStreams;

import e3view.factoryview.main.exception.CFileSaveException;
import e3view.factoryview.main.response.model.CommonResult;
import e3view.factoryview.main.response.service.ResponseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api")
public class UpdateFileController {

	@Autowired
	private ResponseService responseService;

	@CrossOrigin
	@PostMapping(value = "/versionfile/{programName}")
	public CommonResult addFile(@PathVariable String programName, @RequestParam("file") MultipartFile file) throws IOException {
        // keep only the base name so the client cannot choose a directory
        File targetFile = new File("./FactoryView/versionfile/" + programName + "/" + FilenameUtils.getName(file.getOriginalFilename()));
		// programName is not stripped, so this check catches values such as "..". For example,
		// "./FactoryView/versionfile/../a.bin" normalizes outside the root and the save fails.
		if (!isInside(new File("./FactoryView/versionfile/"), targetFile)) {
			throw new CFileSaveException();
		}
		try {
			InputStream fileStream = file.getInputStream();
			FileUtils.copyInputStreamToFile(fileStream, targetFile);
			return responseService.getSuccessResult();
		} catch (IOException e) {
			// Removes a partially written file before reporting the failure.
			FileUtils.deleteQuietly(targetFile);
			e.printStackTrace();
			throw new CFileSaveException();
		}
	}


	@CrossOrigin
	@GetMapping(value = "/versionfile/{programName}/{fileName}")
	@ResponseBody
	public HttpEntity<byte[]> getFile(@PathVariable String programName, @PathVariable String fileName, HttpServletResponse response) throws Exception {
		File targetFile = FileUtils.getFile("./FactoryView/versionfile/" + programName + "/" + fileName);
		if (!isInside(new File("./FactoryView/versionfile/"), targetFile)) {
			throw new FileNotFoundException(fileName);
		}

		// The headers object stays empty because the download header is set directly on the
		// servlet response.
		HttpHeaders headers = new HttpHeaders();
		// URLEncoder encodes for HTML forms, so a space in the name becomes "+" in the header.
		response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
		try (InputStream in = new FileInputStream(targetFile)) {
		
			// try-with-resources closes the file after it has been copied fully into the byte
			// array body.
			return new HttpEntity<>(ByteStreams.toByteArray(in), headers);
		}
	}

	/**
	 * Normalized absolute paths are compared element by element, so ".." segments that climb out
	 * of the base fail the test.
	 */
	private static boolean isInside(File base, File target) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
	}
}
