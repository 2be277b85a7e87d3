/*
 * Tracks Amazon in-app purchase state and relays results to native code through GameActivity.Jni.
 * Prices are requested only once both the SKU set is given and the SDK reports availability, and
 * whichever of the two comes second sends the request. A purchase is tracked by request id until
 * its response arrives. A consumable receipt then becomes a pending transaction that is saved to
 * an XML file, sent to native code, and resent from update until acknowledgePurchaseRequest
 * removes it. The constructor loads the pending set from that file, so unacknowledged transactions
 * carry over between runs.
 */
package sts.game.amazon;

import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import sts.game.GameActivity;

public class AmazonPurchaseService
{
    private static final String ms_packageName = "sts.game.amazon";

    private static final String ms_pendingTransactionsFileName = "pending_amazon_transactions.xml";
    private static final String ms_pendingTransactionsLabel = "pending_transactions";
    private static final String ms_transactionLabel = "transaction";
    private static final String ms_versionLabel = "version";
    private static final String ms_userIdLabel = "userId";
    private static final String ms_purchaseTokenLabel = "purchaseToken";
    private static final String ms_productIdLabel = "productId";
    private static final String ms_requestIdLabel = "requestId";

    /**
     * Directory of the pending-transactions file; the full path is this, a slash, then the file
     * name.
     */
    private String m_configPath;
    /**
     * Set by reportServiceAvailable and not cleared in this class; gates price requests.
     */
    private boolean m_serviceAvailable;
    /**
     * Non-null only after a successful user-id response; isSupported reports this, and disable
     * resets it.
     */
    private String m_userId;
    /**
     * SKUs whose prices are wanted; null until retrieveAmazonProductPrices is called.
     */
    private Set<String> m_skus;
    /**
     * Maps purchase request ids to the requested SKU, so an invalid-SKU response can name the
     * product; entries leave on any response.
     */
    private Map<String, String> m_pendingRequests;
    /**
     * Consumable transactions sent to native code but not yet acknowledged, keyed by user id and
     * purchase token; written to disk on every change.
     */
    private Map<TransactionId, TransactionInfo> m_pendingTransactions;
    /**
     * Minute number (milliseconds divided by 60000) at which update last resent.
     */
    private long m_mostRecentMinute;

    public AmazonPurchaseService(String configPath)
    {
        m_configPath = configPath;
        m_serviceAvailable = false;
        m_userId = null;
        m_skus = null;
        m_pendingRequests = new HashMap<String, String>();
        m_pendingTransactions = new HashMap<TransactionId, TransactionInfo>();
        // Loading before any response arrives means restored transactions are resent by update
        // even if no new purchase happens.
        loadPendingTransactions();
        m_mostRecentMinute = System.currentTimeMillis() / 60000;
    }

    /**
     * Resends happen only here, so the owner must call this repeatedly. Each time the minute
     * number advances, every pending transaction is sent to native code again. For example, if the
     * service is created at 119999 ms (minute 1), a call at 120000 ms (minute 2) resends, but a
     * call at 150000 ms (still minute 2) does not.
     */
    public void update()
    {
        final long currentMinute = System.currentTimeMillis() / 60000;

        if (currentMinute > m_mostRecentMinute)
        {
            m_mostRecentMinute = currentMinute;
            for (TransactionId id : m_pendingTransactions.keySet())
            {
                Log.v(ms_packageName, "Resending pending amazon transaction " + id.m_purchaseToken + " for user " + id.m_userId);
                TransactionInfo info = m_pendingTransactions.get(id);
                GameActivity.Jni.onAmazonInAppPurchaseReceiptReceived(id.m_userId, info.m_sku, id.m_purchaseToken, info.m_requestId);
            }
        }
    }

    /**
     * If retrieveAmazonProductPrices ran before the SDK was ready, its stored SKUs are requested
     * now.
     */
    public void reportServiceAvailable()
    {
        m_serviceAvailable = true;
        if (m_skus != null)
        {
            PurchasingManager.initiateItemDataRequest(m_skus);
        }
    }

    public void setUserId(String userId)
    {
        m_userId = userId;
    }

    /**
     * Disable Amazon In-App Purchase in this game.
     */
    public void disable()
    {
        // Clearing the user id makes isSupported false. Replacing the request map drops
        // outstanding requests, so later invalid-SKU responses for them are ignored. Availability,
        // stored SKUs and pending transactions are kept.
        m_userId = null;
        m_pendingRequests = new HashMap<String, String>();
    }

    /**
     * Set up the Amazon in-app products.
     * @param purchasableSkus A map of purchasable skus to their item data.
     */
    public void setPurchasableSkus(Map<String, Item> purchasableSkus)
    {
        // SKU and price come from each Item value, not from the map key, and the list follows the
        // map's key iteration order; an empty map still sends an empty list.
        final List<AmazonProduct> skuPriceList = new ArrayList<AmazonProduct>();
        for (final String key : purchasableSkus.keySet())
        {
            final Item item = purchasableSkus.get(key);
            final String sku = item.getSku();
            final String price = item.getPrice();

            Log.v(ms_packageName, "Setting price of product '" + sku + "' to " + price);

            skuPriceList.add(new AmazonProduct(sku, price));
        }

        GameActivity.Jni.onAmazonInAppPurchaseSkusReceived(new AmazonProductList(skuPriceList));
    }

    /**
     * Only consumables are recorded and passed on; other item types are logged and dropped. Either
     * way the request id leaves the pending-request map, so a later invalid-SKU report for it is
     * ignored.
     */
    public void processReceipt(String requestId, String userId, Receipt receipt)
    {
        String sku = receipt.getSku();
        if (receipt.getItemType() == Item.ItemType.CONSUMABLE)
        {
            Log.v(ms_packageName, "Received receipt for consumable purchase (" + sku + ") from Amazon.");

            // strip out newlines from the purchase token
            final String purchaseToken = receipt.getPurchaseToken().replace("\n", "");

            // The key uses the newline-free token, and the same token goes to native code, so
            // acknowledgePurchaseRequest must be given that stripped form to find the entry.
            // Saving before notifying keeps the transaction on disk if the process ends right
            // after the notification.
            m_pendingTransactions.put(new TransactionId(userId, purchaseToken), new TransactionInfo(sku, requestId));
            savePendingTransactions();
            GameActivity.Jni.onAmazonInAppPurchaseReceiptReceived(userId, sku, purchaseToken, requestId);
        }
        else
        {
            Log.v(ms_packageName, "Received a non-consumable purchase (" + sku + ") from Amazon.  Other types of purchases are not yet supported.");
        }

        m_pendingRequests.remove(requestId);
    }

    public void purchaseFailed(String requestId)
    {
        m_pendingRequests.remove(requestId);
    }

    public void reportInvalidSku(String requestId)
    {
        // Only requests started by initiatePurchase and not yet cleared are reported, with the SKU
        // that was asked for; an unknown id does nothing.
        if (m_pendingRequests.containsKey(requestId))
        {
            GameActivity.Jni.onAmazonInAppPurchaseInvalidSkuReported(m_pendingRequests.get(requestId));
            m_pendingRequests.remove(requestId);
        }
    }

    /**
     * @return Whether or not the engine supports Amazon in-app purchase.
     */
    public boolean isSupported()
    {
        // True only between a successful user-id response and a call to disable.
        return m_userId != null;
    }

    /**
     * Retrieve prices for amazon in-app purchase products.
     * @param skus A list of stock keeping units to be queried
     */
    public void retrieveAmazonProductPrices(Set<String> skus)
    {
        // The SKUs are kept even when the SDK is not ready yet, so reportServiceAvailable can send
        // the request later. Calling again replaces the stored set.
        m_skus = skus;
         if (m_serviceAvailable)
         {
            PurchasingManager.initiateItemDataRequest(m_skus);
         }
    }

    /**
     * Initiate purchase of an Amazon in-app purchase product.
     * @param sku The stock keeping unit of the product to be purchased.
     */
    public void initiatePurchase(String sku)
    {
        Log.v(ms_packageName, "Initiating purchase of product " + sku + " through the Amazon Market.");

        // The returned request id comes back in the purchase response, which lets reportInvalidSku
        // map it back to this SKU.
        final String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        m_pendingRequests.put(requestId, sku);
    }

    public void acknowledgePurchaseRequest(String userId, String purchaseToken)
    {
        Log.v(ms_packageName, "Received server acknowledgement of transaction " + purchaseToken + " for user " + userId);
        TransactionId id = new TransactionId(userId, purchaseToken);
        // Removal stops update from resending the transaction and rewrites the file; an unknown
        // pair is only logged and leaves the disk alone.
        if (m_pendingTransactions.containsKey(id))
        {
            m_pendingTransactions.remove(id);
            savePendingTransactions();
        }
        else
        {
            Log.v(ms_packageName, "Unable to find pending transaction " + purchaseToken + " for user " + userId);
        }
    }

    private void loadPendingTransactions()
    {
        // Clearing first means a missing file or any failure below leaves an empty pending set.
        m_pendingTransactions.clear();
        File file = new File(m_configPath + "/" + ms_pendingTransactionsFileName);
        if (file.exists())
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder;
            try
            {
                dBuilder = dbFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e)
            {
                Log.v(ms_packageName, "Parser error while loading pending transaction list:  " + e.toString());
                return;
            }

            Document doc;
            try
            {
                doc = dBuilder.parse(file);
            }
            catch (IOException e)
            {
                Log.v(ms_packageName, "IO Exception while parsing pending transaction list:  " + e.toString());
                return;
            }
            catch (SAXException e)
            {
                Log.v(ms_packageName, "SAX Exception while parsing pending transaction list:  " + e.toString());
                return;
            }

            doc.getDocumentElement().normalize();

            // Only format version 0, the one savePendingTransactions writes, is read; any other
            // number leaves the set empty.
            String versionString = getElementString(doc.getDocumentElement(), ms_versionLabel);
            int versionNumber = Integer.parseInt(versionString);
            if (versionNumber == 0)
            {
                // Each transaction element needs all four child values; one with a missing or
                // empty child is skipped and logged.
                NodeList transactions = doc.getElementsByTagName(ms_transactionLabel);
                int numberOfTransactions = transactions.getLength();
                for (int i = 0; i < numberOfTransactions; ++i)
                {
                    Node transactionNode = transactions.item(i);
                    if (transactionNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element transactionElement = (Element)transactionNode;
                        String userId = getElementString(transactionElement, ms_userIdLabel);
                        String purchaseToken = getElementString(transactionElement, ms_purchaseTokenLabel);
                        String productId = getElementString(transactionElement, ms_productIdLabel);
                        String requestId = getElementString(transactionElement, ms_requestIdLabel);

                        if ((userId != null) && (purchaseToken != null) && (productId != null) && (requestId != null))
                        {
                            m_pendingTransactions.put(new TransactionId(userId, purchaseToken), new TransactionInfo(productId, requestId));
                        }
                        else
                        {
                            Log.v(ms_packageName, "Failed to restore transaction from " + ms_pendingTransactionsFileName);
                        }
                    }
                }
            }
            else
            {
                Log.v(ms_packageName, "Encountered unknown version number '" + versionString + "' in " + ms_pendingTransactionsFileName);
            }
        }
    }

    /**
     * Rewrites the whole file from the in-memory map on each call. The file has a
     * pending_transactions root holding a version element of 0 and one transaction element per
     * entry, with userId, purchaseToken, productId (the SKU) and requestId. A failure is only
     * logged and leaves the map unchanged.
     */
    private void savePendingTransactions()
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try
        {
            dBuilder = dbFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            Log.v(ms_packageName, "Parser error while saving pending transaction list:  " + e.toString());
            return;
        }

        Document doc = dBuilder.newDocument();
        Element rootElement = doc.createElement(ms_pendingTransactionsLabel);
        doc.appendChild(rootElement);
        addStringElement(doc, rootElement, ms_versionLabel, "0");

        for (TransactionId id : m_pendingTransactions.keySet())
        {
            TransactionInfo info = m_pendingTransactions.get(id);
            Element transactionElement = doc.createElement(ms_transactionLabel);
            rootElement.appendChild(transactionElement);
            addStringElement(doc, transactionElement, ms_userIdLabel, id.m_userId);
            addStringElement(doc, transactionElement, ms_purchaseTokenLabel, id.m_purchaseToken);
            addStringElement(doc, transactionElement, ms_productIdLabel, info.m_sku);
            addStringElement(doc, transactionElement, ms_requestIdLabel, info.m_requestId);
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try
        {
            transformer = transformerFactory.newTransformer();
        }
        catch (TransformerConfigurationException e)
        {
            Log.v(ms_packageName, "Exception while creating xml transformer:  " + e.toString());
            return;
        }

        DOMSource source = new DOMSource(doc);
        File xmlFile = new File(m_configPath + "/" + ms_pendingTransactionsFileName);
        // Because the old file is deleted first, a failed transform can leave no saved copy until
        // the next successful save.
        if (xmlFile.exists())
        {
            xmlFile.delete();
        }
        StreamResult result = new StreamResult(xmlFile);
        try
        {
            transformer.transform(source, result);
        }
        catch (TransformerException e)
        {
            Log.v(ms_packageName, "Exception while transforming xml document:  " + e.toString());
            return;
        }

        Log.v(ms_packageName, "Successfully wrote pending transactions file.");
    }

    /**
     * Returns the value of the first child node of the first descendant with the given name, which
     * for these files is its text. Returns null when no such element exists or it is empty.
     */
    private String getElementString(Element ele, String elementName)
    {
        NodeList nodeList = ele.getElementsByTagName(elementName);
        if (nodeList.getLength() > 0)
        {
            NodeList childNodeList = nodeList.item(0).getChildNodes();
            if (childNodeList.getLength() > 0)
            {
                return childNodeList.item(0).getNodeValue();
            }
        }

        return null;
    }

    /**
     * Adds an element holding value as its only text, in the shape getElementString reads back.
     */
    private void addStringElement(Document doc, Element ele, String elementName, String value)
    {
        Element child = doc.createElement(elementName);
        ele.appendChild(child);
        Text text = doc.createTextNode(value);
        child.appendChild(text);
    }

    /**
     * A pending transaction is identified by user id and purchase token together, so the same
     * token under another user is a separate entry.
     */
    private class TransactionId
    {
        public final String m_userId;
        public final String m_purchaseToken;

        public TransactionId(String userId, String purchaseToken)
        {
            m_userId = userId;
            m_purchaseToken = purchaseToken;
        }

        @Override
        public boolean equals(Object other)
        {
            boolean result = (this == other);
            if (!result)
            {
                if (other instanceof TransactionId)
                {
                    TransactionId id = (TransactionId)other;
                    result = id.m_userId.equals(m_userId) && id.m_purchaseToken.equals(m_purchaseToken);
                }
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            // Hashing the concatenation gives equal ids equal hashes. Pairs such as ("ab","c") and
            // ("a","bc") share a hash, but equals still tells them apart.
            final String combination = m_userId + m_purchaseToken;
            return combination.hashCode();
        }
    }

    /**
     * Per-transaction data: the SKU and the request id sent to native code alongside it.
     */
    private class TransactionInfo
    {
        public final String m_sku;
        public final String m_requestId;

        public TransactionInfo(String sku, String requestId)
        {
            m_sku = sku;
            m_requestId = requestId;
        }
    }
}
