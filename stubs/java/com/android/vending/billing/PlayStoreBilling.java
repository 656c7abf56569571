package com.android.vending.billing;

/**
 * Stand-in for the Play Store's in-app billing, which these machines lack. No store stands behind
 * it, so every purchase answers unpaid; only a test's own call to answerPaidForTest changes that.
 */
public class PlayStoreBilling {

  private static boolean sAnswerPaid = false;

  public static void answerPaidForTest(boolean paid) {
    sAnswerPaid = paid;
  }

  /**
   * Buys the given product and tells whether it was paid.
   */
  public static boolean purchase(String productId) {
    return sAnswerPaid;
  }
}
