// Stand-in for the app's REST backend (which can't be had here), written from backend-api.md.
package stub.backend;

/**
 * What the backend asks Google Play about an in-app purchase the app reports (the Play Developer
 * API's purchase check): was this token issued by Google Play for this product and order, and is
 * it paid? Handed over with {@link BackendServer#setPlayPurchases}; without one, no token is paid.
 */
public interface PlayPurchases {
    boolean paid(String productId, String orderId, String purchaseToken);
}
