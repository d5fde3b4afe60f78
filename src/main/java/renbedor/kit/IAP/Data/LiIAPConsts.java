package renbedor.kit.IAP.Data;

public final class LiIAPConsts {

	/**
	 * Kind of an IapAction; the ordinal is stored in IapActionKind and sent to the server
	 * (AppStorePurchase=0 ... ProductPurchaseFromGoogle=6). Do not reorder.
	 */
	public enum IAPKind {
		/**
		 * New kinds go at the end so stored and sent ordinals keep their meaning.
		 */
		AppStorePurchase, AppStoreGive, AppStoreConsume, ProductPurchase, ProductGive, ProductConsume, ProductPurchaseFromGoogle
	}

	private LiIAPConsts() {
	}
}
