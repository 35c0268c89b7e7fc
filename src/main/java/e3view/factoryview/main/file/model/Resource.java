/*
 * Carries a stored file's name, content type and open stream, as FileService.getFile fills it; the
 * receiver must close the stream.
 */
package e3view.factoryview.main.file.model;

import java.io.InputStream;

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
public class Resource {
	private String title;
	private String contentType;
	private InputStream stream;
}
