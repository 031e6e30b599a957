/*
 * Defines one callback that receives the changed search text as an Editable.
 */
package com.ixbeto.glideapp.interfaces;

import android.text.Editable;

public interface IGlideSearch 
{
	public void onSearchTextChanged(Editable searchText);
}
