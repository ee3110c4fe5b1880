/*
 * Maps issue status strings in JSON to Issue.Status constants and back for Moshi, matching on each
 * constant's value field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.Issue

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class IssueStateAdapter {

    @FromJson
    fun fromJson(issueStatus: String): Issue.Status {
        // A string that matches no constant fails the decode with JsonDataException rather than
        // falling back to a default.
        return Issue.Status.values().find { it.value == issueStatus }
            ?: throw JsonDataException("Unknown issue issueStatus: $issueStatus")
    }

    @ToJson
    fun toJson(issueStatus: Issue.Status): String = issueStatus.value

}
