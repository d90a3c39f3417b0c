/*
 * Keeps the nearby offers and the last location in one Preferences DataStore named "offers", each
 * as a JSON string under its own key. Readers get Flows that decode again on every change, and the
 * workers take a single value with first().
 */
package data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalverix.typerks.models.LastLocation
import com.dalverix.typerks.models.offers.OfferMessage
import config.appJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One store per process, so every instance sees at once what another saved. */
private val Context.offersDataStore by preferencesDataStore("offers")

private val OFFERS = stringPreferencesKey("offers")
private val LAST_LOCATION = stringPreferencesKey("last_location")

/** The offers near the user and the user's last location, kept as JSON. */
class OffersRepository(context: Context) {
    // Going through applicationContext keeps a single store even when an activity is passed in.
    private val dataStore = context.applicationContext.offersDataStore

    // Null while no list has ever been saved, or after clear; a saved empty list stays an empty
    // list.
    fun offersFlow(): Flow<List<OfferMessage>?> =
        dataStore.data.map { preferences -> preferences[OFFERS]?.let { appJson.decodeFromString<List<OfferMessage>>(it) } }

    fun lastLocationFlow(): Flow<LastLocation?> =
        dataStore.data.map { preferences -> preferences[LAST_LOCATION]?.let { appJson.decodeFromString<LastLocation>(it) } }

    suspend fun saveLastLocation(location: LastLocation) {
        dataStore.edit { it[LAST_LOCATION] = appJson.encodeToString(location) }
    }

    suspend fun saveOffers(offers: List<OfferMessage>) {
        dataStore.edit { it[OFFERS] = appJson.encodeToString(offers) }
    }

    // Removes both keys, so both flows then emit null.
    suspend fun clear() {
        dataStore.edit { it.clear() }
    }
}
