/*
 * Exposes the plan and file endpoints under /api, each delegating to FileService and wrapping the
 * answer through ResponseService. Most endpoints follow the same pattern: call the service, and if
 * it returns an empty string, a null model or an empty title, throw one of the custom unchecked
 * exceptions, which the caller gets instead of a result. delPlanCode is the one endpoint that
 * returns a fail result instead of throwing. Every mapping carries @CrossOrigin, so pages from
 * other origins may call it.
 */
package e3view.factoryview.main.file.controller;

import com.google.common.io.ByteStreams;

import e3view.factoryview.main.exception.CFileDeleteException;
import e3view.factoryview.main.exception.CFileDownloadException;
import e3view.factoryview.main.exception.CFileSaveException;
import e3view.factoryview.main.exception.CFileSelectException;
import e3view.factoryview.main.file.model.FsFilesetModel;
import e3view.factoryview.main.file.model.Resource;
import e3view.factoryview.main.file.service.FileService;
import e3view.factoryview.main.response.model.CommonResult;
import e3view.factoryview.main.response.model.FileResult;
import e3view.factoryview.main.response.model.ListResult;
import e3view.factoryview.main.response.model.SingleResult;
import e3view.factoryview.main.response.service.ResponseService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api")
public class FileController {

	@Autowired
	private FileService fileService;

	@Autowired
	private ResponseService responseService;

	@CrossOrigin
	@PostMapping(value = "/file/add")
	public SingleResult<String> addFile(@RequestParam("file") MultipartFile file) throws IOException {
		// An empty code from the service means nothing was stored, so the request fails with
		// CFileSaveException rather than returning an empty result.
		String fileCode = fileService.addFile(file);
		if(!fileCode.isEmpty()) {
			return responseService.getSingleResult(fileCode);
		}
		throw new CFileSaveException();
	}

	@CrossOrigin
	@PostMapping(value = "/file/makeFileSet")
	public FsFilesetModel makeFileSet(@RequestBody List<String> fileIds) throws IOException {
		// The model itself is the response body here, rather than being wrapped by ResponseService
		// like the other endpoints.
		FsFilesetModel fileSetModel = fileService.MakeFileset(fileIds);
		if(fileSetModel != null) {
			return fileSetModel;
		}
		throw new CFileSaveException();
	}

	@CrossOrigin
	@PostMapping(value = "/file/addFiles")
	public CommonResult addFiles(@RequestHeader("fileCodes") String[] fileCodes,
								 @RequestParam("files") MultipartFile[] files) throws IOException {
		// Spring builds fileCodes from the header value, splitting a comma-separated value such as
		// "a,b" into two elements. The codes and the uploaded files are handed to the service
		// together.
		String planCode = fileService.addFiles(fileCodes, files);
		if(!planCode.isEmpty()) {
			return responseService.getSingleResult(planCode);
		}
		throw new CFileSaveException();
	}

	@CrossOrigin
	@PostMapping(value = "/file/modifyFiles")
	public CommonResult modifyFiles(@RequestBody List<String> fileIds) throws IOException {
		String planCode = fileService.modifyFiles(fileIds);
		if(!planCode.isEmpty()) {
			return responseService.getSingleResult(planCode);
		}
		throw new CFileSaveException();
	}

	@CrossOrigin
	@PostMapping(value = "/file/getFileCodes")
	public ListResult<String> getFileCodes(@RequestParam("planCode") String planCode) {
		// There is no emptiness check, so an empty list is returned as a normal list result.
		List<String> list = fileService.getFileCodes(planCode);
		return responseService.getListResult(list);
	}

	@CrossOrigin
	@PostMapping(value = "/file/getFileNames")
	public ListResult<String> getFileNames(@RequestParam("planCode") String planCode) throws IllegalStateException, NullPointerException, IOException {
		List<String> list = fileService.getFileNames(planCode);
		return responseService.getListResult(list);
	}

	@CrossOrigin
	@PostMapping(value = "/file/delPlanCode")
	public CommonResult delPlanCode(@RequestBody(required = false) @Valid String planCode) {
		System.out.println(planCode);
		// The body is optional, so planCode may be null when no body is sent, and it is passed to
		// the service as is. A false result yields fail code "1" instead of an exception.
		Boolean result = fileService.delPlanCode(planCode);
		if (result) {
			return responseService.getSuccessResult();
		}
		return responseService.getFailResult("1", "planCode delete Fail");
	}

	@CrossOrigin
	@GetMapping(value = "/file/{id}")
	@ResponseBody
	public FileResult getFile(@PathVariable String id, HttpServletResponse response) throws Exception {
		Resource resource = fileService.getFile(id);

		// Only a non-empty title counts as found. On that path the open stream goes to
		// getFileResult unclosed. On the empty-title path it is closed here before throwing.
		if(!resource.getTitle().isEmpty()) {
			return responseService.getFileResult(resource);
		}
		resource.getStream().close();
		throw new CFileDownloadException();
	}

	@CrossOrigin
	@GetMapping(value = "/file/jpg/{id}", produces = "image/jpeg")
	@ResponseBody
	public byte[] getJpg(@PathVariable String id) throws Exception {
		Resource file = fileService.getFile(id);
		// try-with-resources closes the stream whether the bytes are returned or the title is
		// empty. In the empty case control falls through to CFileSelectException.
		try (InputStream in = file.getStream()) {

			if(!file.getTitle().isEmpty()) {
				// The whole image is read into memory and sent as the image/jpeg body.
				return ByteStreams.toByteArray(in);
			}
		}
		throw new CFileSelectException();
	}

	@CrossOrigin
	@PostMapping(value = "/file/del")
	public CommonResult delFile(@RequestBody String id) throws IOException {
		// A null id skips the service and counts as failure, so the caller gets
		// CFileDeleteException, the same as when the service reports false.
		boolean result = false;
		if(id == null) {
			result = false;
		}
		else {
			result = fileService.delFile(id);
		}
		if (result) {
			return responseService.getSuccessResult();
		}
		throw new CFileDeleteException();
	}
}
