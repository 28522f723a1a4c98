package app.billing;

import java.util.List;

public interface PurchaseCallback {
    void onPurchasesAcknowledged(List list);
}
