package renbedor.kit.IAP.IapAction;

import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.ZenlaNoManager;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;

/**
 * Field storage for an IapAction. The LiFieldIapAction names and the field types are part of the
 * HASH kept for each stored action, so they must stay as they are.
 */
public class IapActionData extends ZenlaNoManager {
	/**
	 * Constant names are the column names, JSON keys and request parameter names.
	 */
	public enum LiFieldIapAction implements LiField {
		/**
		 * Renaming a constant changes a column name, a JSON key and the stored HASH.
		 */
		IapAction_None, IapActionID,
		IapActionPrice,
		IapActionCredit,
		IapActionCurrencyKind,
		IapActionUser,
		IapActionVirtualGood,
		IapActionReceipt,
		IapActionKind,
		IapActionVirtualCurrency,
		IapActionPlatform,
		IapActionIsOnline,
		IapActionIsSandBox,
		IapActionLocalPurchaseDate,
		IapActionQuantity,
		IapActionRelatedVirtualGood,
		IapActionRelatedVirtualGoodQuantity,
		IapActionData,
		IapActionTPAction
	}

	/**
	 * The class name the actions are kept under.
	 */
	public static final String kClassName = "IapAction";

	public String IapActionID;
	public float IapActionPrice;
	public int IapActionCredit;
	/** IAP.LiCurrency ordinal. */
	public int IapActionCurrencyKind;
	public User IapActionUser;
	public VirtualGood IapActionVirtualGood;
	public String IapActionReceipt;
	/** LiIAPConsts.IAPKind ordinal. */
	public int IapActionKind;
	public VirtualCurrency IapActionVirtualCurrency;
	public int IapActionPlatform;
	public boolean IapActionIsOnline;
	public boolean IapActionIsSandBox;
	public GregorianCalendar IapActionLocalPurchaseDate;
	public int IapActionQuantity;
	public String IapActionRelatedVirtualGood;
	public int IapActionRelatedVirtualGoodQuantity;
	/** The Google Play signed data; its column and key are LiFieldIapAction.IapActionData. */
	public String IapActionSignedData;
	public String IapActionTPAction;
}
