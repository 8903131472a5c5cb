/*
 * Stand-in for the client of the registry's approval service (host package, not part of this bundle): the approval
 * requests are kept in memory, per service endpoint. An object's pending request is the one opened last, unless it
 * is approved.
 */
package com.synenia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class ApprovalServiceClientUtil {
	private static final Map<String, List<Request>> s_requests = new HashMap<String, List<Request>>();

	private static class Request {
		final String m_id = UUID.randomUUID().toString();
		final String m_objectKey;
		final boolean m_autoApproval;
		String m_approver = null;
		String m_comment = null;

		Request(String objectKey, boolean autoApproval) {
			m_objectKey = objectKey;
			m_autoApproval = autoApproval;
		}
	}

	private ApprovalServiceClientUtil() {
	}

	/** Opens a request to approve the state change of the object; the policy engine calls it. */
	public static synchronized String openRequest(String endpoint, String objectKey, boolean autoApproval) {
		Request request = new Request(objectKey, autoApproval);
		requests(endpoint).add(request);
		return request.m_id;
	}

	public static synchronized String getPendingApprovalIdForObject(String user, String password, String endpoint, String objectKey,
			Properties sslProperties) {
		String pending = null;
		for (Request request : requests(endpoint)) {
			if (request.m_objectKey.equals(objectKey)) {
				pending = request.m_approver == null ? request.m_id : null;
			}
		}
		return pending;
	}

	public static synchronized boolean isAutoApproval(String user, String password, String endpoint, String requestId,
			Properties sslProperties) {
		Request request = find(endpoint, requestId);
		return request != null && request.m_autoApproval;
	}

	public static void approve(String user, String password, String endpoint, Collection<String> requestIds, String comment) {
		approve(user, password, endpoint, requestIds, comment, null);
	}

	public static synchronized void approve(String user, String password, String endpoint, Collection<String> requestIds, String comment,
			Properties sslProperties) {
		for (String requestId : requestIds) {
			Request request = find(endpoint, requestId);
			if (request == null) {
				throw new IllegalArgumentException("no approval request " + requestId + " at " + endpoint);
			}
			request.m_approver = user;
			request.m_comment = comment;
		}
	}

	/** The comment of the last approved request for the object, or null. */
	public static synchronized String getApprovalComment(String endpoint, String objectKey) {
		String comment = null;
		for (Request request : requests(endpoint)) {
			if (request.m_approver != null && request.m_objectKey.equals(objectKey)) {
				comment = request.m_comment;
			}
		}
		return comment;
	}

	private static Request find(String endpoint, String requestId) {
		for (Request request : requests(endpoint)) {
			if (request.m_id.equals(requestId)) {
				return request;
			}
		}
		return null;
	}

	private static List<Request> requests(String endpoint) {
		List<Request> requests = s_requests.get(endpoint);
		if (requests == null) {
			requests = new ArrayList<Request>();
			s_requests.put(endpoint, requests);
		}
		return requests;
	}
}
