/*
 * Response body for one file: success flag, code and message, plus content type, title and the
 * whole content as a byte array.
 */
package e3view.factoryview.main.response.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FileResult{
	private boolean success;
	private String code;
	private String msg;
	private String contentType;
	private String title;
	private byte[] stream;
}
