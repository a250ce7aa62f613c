// Stand-in for the Purchasely Google Play store module (io.purchasely.google.GoogleStore); no real store.
package io.purchasely.google

import io.purchasely.ext.Store

class GoogleStore : Store
