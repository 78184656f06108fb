/*
 * Maps profiler begin/end pairs onto Android Trace sections, which must nest and pair on one
 * thread.
 */
package game;

import android.os.Trace;

import services.Profiler;

public class TraceSink implements Profiler
{

	@Override
	public void begin(String name)
	{
		Trace.beginSection(name);
	}

	@Override
	public void end()
	{
		Trace.endSection();
	}
}
