package config

import kotlinx.serialization.json.Json

/** The app's one Json; the page and the server may send more than the app reads. */
val appJson = Json { ignoreUnknownKeys = true }
