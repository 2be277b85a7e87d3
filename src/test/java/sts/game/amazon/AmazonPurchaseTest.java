/*
 * Robolectric tests of AmazonPurchaseService driven through the PurchasingManager used in the
 * tests, with a catalogue of three items and a signed-in user. purchase runs one purchase and
 * returns what the engine received. nextMinute moves the clock forward and calls update, as the
 * render thread does each frame. The tests check price lookups, which purchases reach the engine,
 * the pending transactions kept in an XML file in the files directory, resending and loading of
 * those transactions, acknowledgement, and the fallback product for out-of-range indices.
 */
package sts.game.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import sts.engine.JniShadow;
import sts.game.GameActivity;
import sts.game.Host;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
	private GameActivity m_game;
	private AmazonPurchaseService m_service;
	private File m_file;

	@Before
	public void setUp()
	{
		// The user id is set before the game starts, because the service reports itself
		// unsupported when the SDK has no user.
		PurchasingManager.setUserId("amazon-user");
		PurchasingManager.addItem(new Item("gems.100", "$0.99", Item.ItemType.CONSUMABLE));
		PurchasingManager.addItem(new Item("gems.500", "$3.99", Item.ItemType.CONSUMABLE));
		PurchasingManager.addItem(new Item("castle", "$9.99", Item.ItemType.ENTITLED));
		m_game = Host.start(null, null).get();
		m_service = Host.field(m_game, "m_amazonPurchaseService");
		// The same files directory is passed to every service built in these tests, so they all
		// share this file.
		m_file = new File(m_game.getFilesDir(), "pending_amazon_transactions.xml");
	}

	private List<String> purchase(String sku)
	{
		// Each purchase starts from an empty list of engine calls, so the result holds only that
		// purchase's calls.
		JniShadow.reset();
		m_service.initiatePurchase(sku);
		Host.settle(m_game);
		return JniShadow.calls();
	}

	/**
	 * Moves the clock into the next minute, updates the service, and gives what the engine received.
	 */
	private List<String> nextMinute(AmazonPurchaseService service)
	{
		JniShadow.reset();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		service.update();
		return JniShadow.calls();
	}

	@Test
	public void theSdkAndTheSignedInUserReachTheService()
	{
		assertTrue(m_service.isSupported());
		PurchasingManager.setUserId(null);
		assertFalse(Host.<AmazonPurchaseService>field(Host.start(null, null).get(), "m_amazonPurchaseService").isSupported());
	}

	@Test
	public void pricesOfCatalogueSkusReachTheEngine()
	{
		// Unknown skus are left out of the list sent to the engine and logged instead. The
		// expected message has two spaces after the colon.
		m_service.retrieveAmazonProductPrices(new HashSet<String>(Arrays.asList("gems.100", "gems.500", "unknown")));
		Host.settle(m_game);
		assertEquals(Arrays.asList("onAmazonInAppPurchaseSkusReceived([gems.100=$0.99, gems.500=$3.99])"), JniShadow.calls());
		assertTrue(ShadowLog.getLogsForTag("sts.game.amazon").stream().anyMatch(log -> log.msg.equals("Sku unavailable:  unknown")));

		// With the user id cleared, the service becomes unsupported and the request adds no engine
		// call.
		PurchasingManager.setUserId(null);
		m_service.retrieveAmazonProductPrices(Collections.singleton("gems.100"));
		Host.settle(m_game);
		assertFalse(m_service.isSupported());
		assertEquals(1, JniShadow.calls().size());

		// asked before the SDK is available, then sent when it is
		AmazonPurchaseService early = new AmazonPurchaseService(m_game.getFilesDir().getPath());
		early.retrieveAmazonProductPrices(Collections.singleton("castle"));
		Host.settle(m_game);
		PurchasingManager.setUserId("amazon-user");
		PurchasingManager.registerObserver(new AmazonPurchaseObserver(m_game, early));
		Host.settle(m_game);
		// The call list was not cleared after the first request, so the delayed price answer is
		// the second entry.
		assertEquals("onAmazonInAppPurchaseSkusReceived([castle=$9.99])", JniShadow.calls().get(1));
	}

	@Test
	public void aPaidPurchaseReachesTheEngineAndIsSaved() throws Exception
	{
		PurchasingManager.markPaid("gems.100");
		// Splitting on parentheses, commas and spaces gives the call name, user, sku and purchase
		// token, in that order. The token must have been written to the file.
		String[] receipt = purchase("gems.100").get(0).split("[(), ]+");
		assertEquals(Arrays.asList("onAmazonInAppPurchaseReceiptReceived", "amazon-user", "gems.100"), Arrays.asList(receipt).subList(0, 3));
		assertTrue(new String(Files.readAllBytes(m_file.toPath())).contains(receipt[3]));

		// An unpaid consumable gives nothing, and an unknown sku is reported as invalid. The paid
		// entitled castle gives no engine call and leaves the file byte for byte the same.
		assertEquals(Collections.emptyList(), purchase("gems.500"));
		assertEquals(Arrays.asList("onAmazonInAppPurchaseInvalidSkuReported(unknown)"), purchase("unknown"));
		PurchasingManager.markPaid("castle");
		String saved = new String(Files.readAllBytes(m_file.toPath()));
		assertEquals(Collections.emptyList(), purchase("castle"));
		assertEquals(saved, new String(Files.readAllBytes(m_file.toPath())));
	}

	@Test
	public void pendingTransactionsAreResentLoadedAndAcknowledged() throws Exception
	{
		PurchasingManager.markPaid("gems.100");
		String receipt = purchase("gems.100").get(0);
		String token = receipt.split("[(), ]+")[3];
		// A receipt that is still unacknowledged is sent again on a later update.
		assertEquals(Arrays.asList(receipt), nextMinute(m_service));

		// A new service reading the same file resends the receipt, so pending transactions survive
		// a restart.
		AmazonPurchaseService restarted = new AmazonPurchaseService(m_game.getFilesDir().getPath());
		assertEquals(Arrays.asList(receipt), nextMinute(restarted));
		String saved = new String(Files.readAllBytes(m_file.toPath()));
		// An acknowledgement from a different user changes nothing. The matching user removes the
		// token, and after that nothing is resent.
		restarted.acknowledgePurchaseRequest("other-user", token);
		assertEquals(saved, new String(Files.readAllBytes(m_file.toPath())));
		restarted.acknowledgePurchaseRequest("amazon-user", token);
		assertFalse(new String(Files.readAllBytes(m_file.toPath())).contains(token));
		assertEquals(Collections.emptyList(), nextMinute(restarted));

		// The saved file is rewritten with version 1 in place of 0, and a service loading it
		// resends nothing.
		Files.write(m_file.toPath(), saved.replace("<version>0</version>", "<version>1</version>").getBytes());
		assertEquals(Collections.emptyList(), nextMinute(new AmazonPurchaseService(m_game.getFilesDir().getPath())));
	}

	@Test
	public void anIndexOutOfRangeGivesTheUnknownProduct()
	{
		AmazonProductList list = new AmazonProductList(Arrays.asList(new AmazonProduct("gems.100", "$0.99")));
		assertEquals("gems.100", list.getProduct(0).getSku());
		// Indices on either side of a one-item list give a product whose sku and price are both
		// "unknown".
		assertEquals("unknown", list.getProduct(-1).getSku());
		assertEquals("unknown", list.getProduct(1).getPrice());
	}
}
