package com.tellalix.chipdnamobile;

/**
 * The answer to a FileHashesRequest: the same File list as the answer to a file versions request.
 */
class FileHashesResponse extends FileVersionsResponse {
}
