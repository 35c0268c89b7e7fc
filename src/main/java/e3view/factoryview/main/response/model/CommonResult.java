/*
 * Mutable response envelope holding a success flag, a result code and a message.
 */
package e3view.factoryview.main.response.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommonResult {
	private boolean success;
	private String code;
	private String msg;
}
