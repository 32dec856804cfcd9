package com.drarovo.ice.network.models.get_account_details_model;

/**
 * Answer of the language update; the app reads none of its fields.
 */
public class GetAccountDetailsResult {
}
