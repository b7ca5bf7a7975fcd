// Stand-in for Google Play services' tasks: the cancellation token type (never cancels here).
package com.google.android.gms.tasks;

public abstract class CancellationToken
{
}
