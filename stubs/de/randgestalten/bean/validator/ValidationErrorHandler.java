// Stand-in for de.randgestalten.bean.validator.ValidationErrorHandler: told after each edit of
// a property; the message is null when no property of the editor is invalid any more.
package de.randgestalten.bean.validator;

import de.randgestalten.bean.PropertyEntry;

public interface ValidationErrorHandler {
	void handleValidationError(PropertyEntry<?> entry, String message);
}
