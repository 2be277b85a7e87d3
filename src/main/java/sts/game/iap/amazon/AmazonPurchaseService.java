/*
 * Bridges the Amazon in-app purchasing service to the game's native code. setup registers one
 * listener with the service, and every request method then calls PurchasingService, whose answers
 * arrive later on that listener. The listener wraps each JNI callback in a Runnable queued on the
 * activity's render view. initiatePurchase and onPurchaseResponse share a map from request id to
 * product id under one lock, so a purchase result can be matched to its product. A successful
 * product data response also starts a purchase updates query, and that query reports each receipt
 * to native code as a purchase success.
 */
package sts.game.iap.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;

public class AmazonPurchaseService
{
	private static final boolean ms_debug = false;
	private static final String ms_packageName = "sts.game.iap.amazon";

	private static GameActivity ms_activity;
	private static Listener ms_listener;

	/**
	 * Holds each outstanding purchase request against the product id it was started with.
	 * initiatePurchase adds the entry and onPurchaseResponse removes it, so an entry exists only
	 * between a purchase call and its response.
	 */
	private static HashMap<RequestId, String> ms_pendingPurchases = new HashMap<RequestId, String>();
	/**
	 * Lock held by both initiatePurchase and onPurchaseResponse, so a response cannot remove an
	 * entry from ms_pendingPurchases before the matching put has happened.
	 */
	private static Object ms_synchronizationObject = new Object();

	public static void setup( GameActivity activity )
	{
		ms_activity = activity;
		ms_listener = new Listener();
		// All results of PurchasingService requests are delivered to this listener, so setup must
		// run before any request method. It must also run before any response, because
		// queueOperation reads ms_activity.
		PurchasingService.registerListener( activity.getApplicationContext(), ms_listener );
	}

	public static void shutdown()
	{
		// Drops the stored activity and listener, so setup must be called again before responses
		// can reach native code.
		ms_activity = null;
		ms_listener = null;
	}

	/***************************************************************************
	 *
	 * Queries the store for the product names and prices of the products.
	 *
	 **************************************************************************/
	public static void retrieveProductPrices( Set<String> productIds )
	{
		// Returns at once; the names and prices arrive later in Listener.onProductDataResponse.
		PurchasingService.getProductData( productIds );
	}

	/***************************************************************************
	 *
	 * Initiate a purchase.
	 *
	 **************************************************************************/
	public static void initiatePurchase( String transactionId, String productId )
	{
		synchronized ( ms_synchronizationObject )
		{
			// purchase returns a RequestId immediately. The outcome arrives later in
			// onPurchaseResponse under that same id, which is why the id is stored under the lock.
			RequestId requestId = PurchasingService.purchase( productId );
			ms_pendingPurchases.put( requestId, productId );
		}
	}

	/***************************************************************************
	 *
	 * Notifies the store that a purchase has been fulfilled.
	 *
	 **************************************************************************/
	public static void completePurchase( String transactionId )
	{
		// Native code receives receipt ids as transactionId from onInAppPurchaseSuccess; passing
		// one back here marks that receipt fulfilled.
		PurchasingService.notifyFulfillment( transactionId, FulfillmentResult.FULFILLED );
	}

	/***************************************************************************
	 *
	 * Queue a Runnable on the GL thread.
	 *
	 **************************************************************************/
	private static void queueOperation( Runnable r )
	{
		// Every JNI callback in this class goes through this queue, so native code is called on
		// the render view's thread, not on the thread that delivered the store callback.
		ms_activity.getRenderView().queueEvent( r );
	}

	/***************************************************************************
	 *
	 * Debug logging hook; does nothing in this build.
	 *
	 **************************************************************************/
	private static void debugLog( String message )
	{
	}

	/***************************************************************************
	 *
	 * Listener for the Amazon in-app purchasing service observer.
	 *
	 **************************************************************************/
	private static class Listener implements PurchasingListener
	{
		public void onUserDataResponse( UserDataResponse response )
		{
			debugLog( "onUserDataResponse" );
		}

		public void onProductDataResponse( ProductDataResponse response )
		{
			final ProductDataResponse.RequestStatus status = response.getRequestStatus();
			debugLog( "onProductDataResponse: RequestStatus (" + status + ")" );

			switch ( status )
			{
				case SUCCESSFUL:
				{
					debugLog( "onProductDataResponse: success, " + response.getProductData().size() + " products." );

					// Pass a list of SKUs to our native code.
					final List<Product> prices = new ArrayList<Product>();

					// One formatter is reused, and its currency is reset for each product. In a US
					// locale, for example, a price value of 0.99 in USD formats as "$0.99".
					NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
					for ( Map.Entry<String, com.amazon.device.iap.model.Product> entry: response.getProductData().entrySet() )
					{
						String productId = entry.getKey();
						Price price = entry.getValue().getPrice();
						numberFormat.setCurrency( price.getCurrency() );
						String priceString = numberFormat.format( price.getValue() );

						// This represents the list of products offered
						prices.add( new Product( productId, priceString ) );

						debugLog( "onProductDataResponse: available product: pid=" + productId + " price=" + priceString );
					}

					// prices is complete before it is captured, so native code receives the whole
					// list in one callback.
					queueOperation( new Runnable()
					{
						public void run()
						{
							GameActivity.Jni.onInAppPurchaseSkusReceived( new ProductList( prices ) );
						}
					} );

					// After retrieving the product data, we can verify entitlements.
					PurchasingService.getPurchaseUpdates( true );

					break;
				}
				// On failure an empty product list is still sent, so native code gets an answer to
				// every price query.
				case FAILED:
				case NOT_SUPPORTED:
					debugLog( "onProductDataResponse: failed, should retry request" );

					// Empty list of product IDs
					final List<Product> prices2 = new ArrayList<Product>();

					queueOperation( new Runnable()
					{
						public void run()
						{
							GameActivity.Jni.onInAppPurchaseSkusReceived( new ProductList( prices2 ) );
						}
					} );

					break;
			}
		}

		public void onPurchaseUpdatesResponse( PurchaseUpdatesResponse response )
		{
			debugLog( "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus ("
					+ response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")" );
			final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

			switch ( status )
			{
				case SUCCESSFUL:
				{
					// Report each receipt to native code; canceled ones are reported as refunds.
					for ( final Receipt receipt: response.getReceipts() )
					{
						final String transactionId = receipt.getReceiptId();
						final String productId;

						// A canceled receipt is marked by a prefix on its SKU; for example, SKU
						// "gems100" is reported as "REFUND:gems100" through the same success
						// callback.
						if ( receipt.isCanceled() )
							productId = "REFUND:" + receipt.getSku();
						else
							productId = receipt.getSku();

						// The user id, not receipt data, is what native code receives as the
						// transaction receipt.
						final String transactionReceipt = response.getUserData().getUserId();
						final String productIdCopy = productId;
						final String receiptSignature;

						// Sandbox purchases are tagged with the fixed text "sandbox:". Otherwise
						// the marketplace is used, and string concatenation turns a null
						// marketplace into "null".
						if ( PurchasingService.IS_SANDBOX_MODE )
							receiptSignature = "sandbox:";
						else
							receiptSignature = "" + response.getUserData().getMarketplace();

						queueOperation( new Runnable()
						{
							public void run()
							{
								GameActivity.Jni.onInAppPurchaseSuccess( transactionId, productIdCopy, transactionReceipt,
										receiptSignature );
							}
						} );
					}
					if ( response.hasMore() )
					{
						// Passing false continues from the last page returned. The next page comes
						// back into this same method, so pages keep being requested until hasMore
						// is false.
						PurchasingService.getPurchaseUpdates( false );
					}

					break;
				}
				case FAILED:
				case NOT_SUPPORTED:
					// Failure here is only logged; native code gets no callback for a failed
					// updates query.
					debugLog( "onProductDataResponse: failed, should retry request" );
					break;
			}
		}

		/***********************************************************************
		 *
		 * Successfully completing an in-app purchase here is where most of our
		 * logic lives.
		 *
		 **********************************************************************/
		public void onPurchaseResponse( PurchaseResponse response )
		{
			synchronized ( ms_synchronizationObject )
			{
				String requestId = response.getRequestId().toString();
				String userId = response.getUserData().getUserId();
				PurchaseResponse.RequestStatus status = response.getRequestStatus();
				// Removing the entry means each request id is matched at most once. An unknown id
				// gives a null productId, which is passed on as is to both the success and failure
				// callbacks.
				final String productId = ms_pendingPurchases.remove( response.getRequestId() );

				debugLog( "onPurchaseResponse: requestId:" + requestId + " userId:" + userId + " purchaseRequestStatus:" + status
						+ " productId:" + productId );

				switch ( status )
				{
					case SUCCESSFUL:
					{
						Receipt receipt = response.getReceipt();
						debugLog( "onPurchaseResponse: receipt json:" + receipt.toJSON() );

						// The receipt id becomes the transactionId that native code later hands to
						// completePurchase.
						final String transactionId = receipt.getReceiptId();
						final String transactionReceipt = response.getUserData().getUserId();
						final String receiptSignature;

						if ( PurchasingService.IS_SANDBOX_MODE )
							receiptSignature = "sandbox:";
						else
							receiptSignature = "" + response.getUserData().getMarketplace();

						queueOperation( new Runnable()
						{
							public void run()
							{
								GameActivity.Jni.onInAppPurchaseSuccess( transactionId, productId, transactionReceipt,
										receiptSignature );
							}
						} );

						break;
					}
					// This status and INVALID_SKU are only logged, so native code receives neither
					// a success nor a failure callback for them.
					case ALREADY_PURCHASED:
						debugLog( "onPurchaseResponse: already purchased, should never get here for a consumable." );
						break;
					case INVALID_SKU:
						debugLog( "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already." );
						break;
					case FAILED:
					case NOT_SUPPORTED:
						debugLog( "onPurchaseResponse: failed" );

						queueOperation( new Runnable()
						{
							public void run()
							{
								// No error detail is available from the response, so the second
								// argument is null.
								GameActivity.Jni.onInAppPurchaseFailure( productId, null );
							}
						} );
						break;
				}
			}
		}
	}
}
