package com.syrotor.appright;

class MethodNameGetter
{
	// Index just past this class's frame in the stack trace taken at class load
	private static final int callerDepth;
	static {
		// Example: if this class is the third frame, callerDepth is 3, indexing the frame after
		// it.
		int i = 0;
		for (final StackTraceElement st : Thread.currentThread().getStackTrace()) {
			++i;
			if (st.getClassName().equals(MethodNameGetter.class.getName()))
				break;
		}
		// If no frame matches, this equals the full trace length.
		callerDepth = i;
	}
}
