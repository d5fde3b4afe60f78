package renbedor.kit.IAP.Data;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

/**
 * This class define the virtual item which can be either virtual currency or virtual good
 */
public class VirtualItem
{
	/**
	 * Exactly one of vcItem and vgItem is expected to be set. Failure logging reads vgItem
	 * whenever vcItem is null.
	 */
	public VirtualCurrency vcItem;
	public VirtualGood vgItem;
}
