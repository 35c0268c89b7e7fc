/*
 * Builds the bodies controllers return: a single value, a list, a bare success, a failure with a
 * caller-given code and message, or a file whose contents are loaded into memory.
 */
package e3view.factoryview.main.response.service;

import com.google.common.io.ByteStreams;

import e3view.factoryview.main.file.model.Resource;
import e3view.factoryview.main.response.model.CommonResult;
import e3view.factoryview.main.response.model.FileResult;
import e3view.factoryview.main.response.model.ListResult;
import e3view.factoryview.main.response.model.SingleResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Wraps controller outcomes in the result models; every successful result gets the same code and
 * message.
 */
@Service
public class ResponseService {
	/**
	 * Used both by setSuccessResult and directly in getFileResult's builder, so changing a
	 * constant changes both paths.
	 */
	private static final String SUCCESS_CODE = "0";
	private static final String SUCCESS_MSG = "success";

	public <T> SingleResult<T> getSingleResult(T data) {
		SingleResult<T> result = new SingleResult<>();
		result.setData(data);
		setSuccessResult(result);
		return result;
	}

	public <T> ListResult<T> getListResult(List<T> list) {
		ListResult<T> result = new ListResult<>();
		result.setList(list);
		setSuccessResult(result);
		return result;
	}

	public CommonResult getSuccessResult() {
		CommonResult result = new CommonResult();
		setSuccessResult(result);
		return result;
	}

	/**
	 * The code and message are passed through unchanged, so the caller decides what a failure
	 * reports.
	 */
	public CommonResult getFailResult(String code, String msg) {
		CommonResult result = new CommonResult();
		result.setSuccess(false);
		result.setCode(code);
		result.setMsg(msg);
		return result;
	}

	/**
	 * Reads the resource's stream to the end and closes it.
	 */
	public FileResult getFileResult(Resource resource) throws IOException {
		// try-with-resources closes the stream even when toByteArray throws, and that IOException
		// then reaches the caller; the result holds a byte copy, so no open stream leaves this
		// method.
		try (InputStream in = resource.getStream()) {
			return FileResult.builder()
					.success(true)
					.code(SUCCESS_CODE)
					.msg(SUCCESS_MSG)
					.title(resource.getTitle())
					.contentType(resource.getContentType())
					.stream(ByteStreams.toByteArray(in))
					.build();
		}
	}

	/**
	 * Takes any CommonResult, which is how SingleResult and ListResult share it; FileResult is
	 * built separately and sets the same three fields itself.
	 */
	private void setSuccessResult(CommonResult result) {
		result.setSuccess(true);
		result.setCode(SUCCESS_CODE);
		result.setMsg(SUCCESS_MSG);
	}
}
