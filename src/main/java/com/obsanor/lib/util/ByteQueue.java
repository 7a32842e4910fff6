/*
 * Keeps a growable circular byte buffer in which enqueue appends at mTail while dequeue and remove
 * advance mFront. Positions taken and returned are raw indexes into the backing array, so a caller
 * can find a position with findByte or findPattern and pass it back to dequeue. Every public
 * method except next is synchronized on the instance.
 */
package com.obsanor.lib.util;

import com.obsanor.lib.diagnostics.ATLog;

public class ByteQueue {
	private static final String TAG = ByteQueue.class.getSimpleName();
	private static final boolean DEBUG = true;
	private static final int DEFAULT_QUEUE_SIZE = 8192;

	/**
	 * Capacity starts at 8192 bytes and only grows through resize; mFront == mTail means empty,
	 * because enqueue resizes unless the free space exceeds the request, leaving at least one byte
	 * unused.
	 */
	private byte[] mData = new byte[DEFAULT_QUEUE_SIZE];
	private int mTail = 0;
	private int mFront = 0;

	public synchronized int getSize() {
		return mData.length;
	}

	public synchronized int getFront() {
		return mFront;
	}

	public synchronized int getTail() {
		return mTail;
	}

	public synchronized int getCount() {
		return getCount(mFront, mTail);
	}

	/**
	 * Distance from position forward to the end index, wrapping past the array end; with capacity
	 * 8192, position 8000 and end 100 give 292.
	 */
	public synchronized int getCount(int position, int length) {
		if (position <= length) {
			return (length - position);
		} else {
			return ((mData.length + length) - position);
		}
	}

	public synchronized int getRemainSize() {
		return mData.length - getCount();
	}

	public int next(int position) {
		return (position % mData.length);
	}

	public synchronized boolean isRange(int position) {
		if (mFront <= mTail) {
			if (mFront <= position && position < mTail) {
				return true;
			}
		} else {
			if ((0 <= position && position < mTail) || (mFront <= position && position < mData.length)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks an end index rather than a count: it must fall after mFront and at or before mTail
	 * within the stored region, so mFront itself is rejected and mTail accepted.
	 */
	public synchronized boolean isLength(int length) {
		if (mFront <= mTail) {
			if (mFront < length && length <= mTail) {
				return true;
			}
		} else {
			if ((0 <= length && length <= mTail) || (mFront < length && length < mData.length)) {
				return true;
			}
		}

		return false;
	}

	public synchronized void enqueue(byte[] data) {
		enqueue(data, 0, data.length);
	}

	public synchronized void enqueue(byte[] data, int offset, int length) {
		if (getRemainSize() <= length) {
			resize(length);
		}

		int tail = mTail + length;
		if (mFront <= mTail) {
			if (tail < getSize()) {
				System.arraycopy(data, offset, mData, mTail, length);
			} else {
				// Data wraps around the end of the buffer
				int count = mData.length - mTail;
				System.arraycopy(data, offset, mData, mTail, count);
				System.arraycopy(data, offset + count, mData, 0, length - count);
			}
		} else {
			// With the stored data wrapped, the free space is the single gap from mTail up to
			// mFront, so one copy suffices.
			System.arraycopy(data, offset, mData, mTail, length);
		}

		mTail = (mTail + length) % mData.length;
		ATLog.i(TAG, "<-- enqueue(%d) - [%d, %d, %d]", length, mFront, mTail, getCount());
	}

	public synchronized byte[] dequeue(int length) {
		return dequeue(mFront, length);
	}

	/**
	 * The second argument is an end index; bytes run from position up to it, and mFront moves past
	 * them, discarding anything stored before position.
	 */
	public synchronized byte[] dequeue(int position, int length) {
		if (!isRange(position)) {
			ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid position [%d, %d, %d]", position, length, mFront,
					mTail, getCount());
			return null;
		}

		if (!isLength(length)) {
			ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid length [%d, %d, %d]", position, length, mFront,
					mTail, getCount());
			return null;
		}

		int count = getCount(position, length);
		byte[] data = new byte[count];

		if (mFront <= mTail) {
			System.arraycopy(mData, position, data, 0, count);
		} else {
			// When the data wraps, three layouts are handled: both indexes in the upper segment, a
			// span crossing the array end needing two copies, or both in the lower segment.
			if ((mFront <= position && position < mData.length)
					&& (mFront <= length && length < mData.length)) {
				System.arraycopy(mData, position, data, 0, count);
			} else if ((mFront <= position && position < mData.length) && (0 <= length && length <= mTail)) {
				int size = mData.length - position;
				System.arraycopy(mData, position, data, 0, size);
				System.arraycopy(mData, 0, data, size, count - size);
			} else if ((0 <= position && position < mTail) && (0 <= length && length <= mTail)) {
				System.arraycopy(mData, position, data, 0, count);
			} else {
				ATLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to copy data [%d, %d, %d]", position, length, mFront,
						mTail, getCount());
				return null;
			}
		}

		mFront = (position + count) % mData.length;
		ATLog.i(TAG, "--> dequeue(%d, %d) - [%d, %d, %d] - {%d}", position, length, mFront, mTail, getCount(), count);
		return data;
	}

	public synchronized boolean remove(int length) {
		if (!isLength(length)) {
			ATLog.e(TAG, "ERROR. remove(%d) - Failed to invalid length [%d, %d, %d]", length, mFront, mTail,
					getCount());
			return false;
		}

		// Moves the start of the queue to the given end index, dropping everything before it
		// without copying.
		mFront = length % mData.length;
		ATLog.i(TAG, "--> remove(%d) - [%d, %d, %d]", length, mFront, mTail, getCount());
		return true;
	}

	public synchronized void clear() {
		mFront = mTail = 0;
	}

	public synchronized int findPattern(byte[] pattern) {
		return findPattern(pattern, mFront);
	}

	/**
	 * Finds the pattern's first byte from position onward, then checks the rest with wraparound; a
	 * match running into mTail is rejected.
	 */
	public synchronized int findPattern(byte[] pattern, int position) {
		int current = -1;

		while (isRange(position)) {
			current = indexOf(mData, pattern[0], position);
			if (isRange(current)) {
				boolean matched = true;
				for (int index = 0; index < pattern.length; index++) {
					int newCurrent = (current + index) % mData.length;
					if (newCurrent == mTail || pattern[index] != mData[newCurrent]) {
						matched = false;
						break;
					}
				}
				if (matched) {
					return current;
				}
			}

			position = (position + 1) % mData.length;
			if (!isRange(position)) {
				return -1;
			}
		}

		return current;
	}

	public synchronized int peekFront() {
		return peek(mFront);
	}

	/**
	 * Out-of-range positions read as 0, which looks the same as a stored zero byte.
	 */
	public synchronized int peek(int position) {
		if (!isRange(position)) {
			return 0;
		}

		return mData[position] & 0xFF;
	}

	public synchronized int findByte(byte value) {
		return findByte(value, mFront);
	}

	public synchronized int findByte(byte value, int position) {
		if (isRange(position)) {
			int current = indexOf(mData, value, position);
			// When the data wraps and the search began in the upper segment, a miss continues from
			// index 0 so the lower segment is searched too.
			if (current < 0 && mFront > mTail && position >= mFront) {
				current = indexOf(mData, value, 0);
			}
			if (isRange(current)) {
				return current;
			}
		}

		return -1;
	}

	private synchronized int indexOf(byte data[], byte value, int offset) {
		for (int i = offset; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}

		return -1;
	}

	private synchronized void resize(int length) {
		// Growth is rounded up to whole 8192-byte blocks: a 100-byte request adds 8192, a
		// 9000-byte request adds 16384.
		int count = length / DEFAULT_QUEUE_SIZE;
		int size = (count + 1) * DEFAULT_QUEUE_SIZE;

		byte[] data = new byte[mData.length + size];
		if (mFront <= mTail) {
			int length2 = mTail - mFront;
			if (length2 > 0) {
				System.arraycopy(mData, mFront, data, mFront, length2);
			}
		} else {
			System.arraycopy(mData, 0, data, 0, mTail);
			// The upper segment moves to the end of the larger array so the gap between mTail and
			// mFront grows by the added size.
			System.arraycopy(mData, mFront, data, mFront + size, mData.length - mFront);
			mFront += size;
		}
		mData = data;
	}
}
