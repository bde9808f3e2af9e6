/*
 * The stand-in server's own player object, what Player.getHandle() returns (a new one at each
 * join): its connection field leads to a network manager holding the player's netty channel, as
 * on a real server. The channel is netty's EmbeddedChannel whose pipeline holds a "decoder" that
 * cuts frames of a VarInt length (one to three bytes, not 0) and throws on a malformed one, then
 * the network manager as "packet_handler", which counts whole frames and closes the channel on an
 * error. The frame line (frame NAME HEX) writes raw bytes into it.
 */
package standin;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.util.ReferenceCountUtil;

public final class ServerPlayer {
    final PlayerConnection connection = new PlayerConnection();

    static void register(StandinServer s) {
        Players.online(s, "frame", (p, a) -> {
            NetworkManager manager = p.getHandle().connection.networkManager;
            if (manager.channel.isOpen()) manager.channel.writeInbound(Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(a[0])));
            s.print(p.getName() + "'s channel is " + (manager.channel.isOpen() ? "open" : "closed") + " (frames handled: "
                    + manager.frames + ")");
        });
    }

    public EmbeddedChannel channel() { return connection.networkManager.channel; }

    /** The game connection of the player. */
    static final class PlayerConnection {
        final NetworkManager networkManager = new NetworkManager();
    }

    static final class NetworkManager extends ChannelInboundHandlerAdapter {
        final EmbeddedChannel channel = new EmbeddedChannel();
        int frames;

        NetworkManager() {
            channel.pipeline().addLast("decoder", new FrameDecoder()).addLast("packet_handler", this);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object frame) {
            frames++;
            ReferenceCountUtil.release(frame);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { ctx.close(); }
    }

    private static final class FrameDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            in.markReaderIndex();
            int length = 0;
            for (int i = 0; i < 3; i++) {
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    return;
                }
                byte b = in.readByte();
                length |= (b & 0x7F) << 7 * i;
                if (b >= 0) {
                    if (length == 0) throw new CorruptedFrameException("empty frame");
                    if (in.readableBytes() < length) in.resetReaderIndex();
                    else out.add(in.readRetainedSlice(length));
                    return;
                }
            }
            throw new CorruptedFrameException("length wider than 21 bits");
        }
    }
}
