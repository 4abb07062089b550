// Stand-in for the smart-lock SDK (com.intelligoo.sdk): the answer of a lock operation (status 0: done).
package com.intelligoo.sdk;

import android.os.Bundle;

public interface LibInterface {
	interface ManagerCallback {
		void setResult(int status, Bundle reserve);
	}
}
